package kr.co.caltetec.kstar.network;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.Util;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * POST of a parameter map. String values go form-urlencoded; a map holding a FileAttachment goes
 * as multipart/form-data, the file under its map key. Null values are left out.
 */
public class CustomPostRequest extends CustomRequest {

    /**
     * A local image file to send as a file part.
     */
    public static class FileAttachment {
        final Uri mFileUri;

        private FileAttachment(Uri fileUri) {
            mFileUri = fileUri;
        }

        public static FileAttachment ImageFromMedia(Uri fileUri) {
            return new FileAttachment(fileUri);
        }
    }

    private Map<String, FileAttachment> mFiles = new HashMap<String, FileAttachment>();
    private HttpEntity mMultipartEntity;

    public CustomPostRequest(String url, Map<String, Object> params,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
        mParams = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof FileAttachment) {
                mFiles.put(e.getKey(), (FileAttachment) e.getValue());
            } else if (e.getValue() != null) {
                mParams.put(e.getKey(), e.getValue().toString());
            }
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public String getBodyContentType() {
        return mFiles.isEmpty() ? super.getBodyContentType() : getMultipartEntity().getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mFiles.isEmpty()) {
            return super.getBody();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            getMultipartEntity().writeTo(bos);
        } catch (IOException e) {
            // Delivered to the error listener as a VolleyError.
            throw new RuntimeException(e);
        }
        return bos.toByteArray();
    }

    /**
     * Built once, so the boundary in the content type matches the body.
     */
    private synchronized HttpEntity getMultipartEntity() {
        if (mMultipartEntity == null) {
            Charset utf8 = Charset.forName("UTF-8");
            MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .setCharset(utf8);
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                builder.addTextBody(e.getKey(), e.getValue(), ContentType.create("text/plain", utf8));
            }
            for (Map.Entry<String, FileAttachment> e : mFiles.entrySet()) {
                File file = new File(e.getValue().mFileUri.getPath());
                String mimeType = Util.getMimeType(e.getValue().mFileUri.toString());
                builder.addBinaryBody(e.getKey(), file,
                        mimeType != null ? ContentType.create(mimeType) : ContentType.DEFAULT_BINARY,
                        file.getName());
            }
            mMultipartEntity = builder.build();
        }
        return mMultipartEntity;
    }
}
