/*
 * Uploads one photo file or link for a celeb as a multipart POST and reports progress and the
 * result through an upload notification. onHandleIntent reads the celeb id, content type and
 * optional comment from the extras, and the file or link from the intent's data Uri. It wraps the
 * entity's output in CountingOutputStream, so every byte written to the connection advances
 * mUploadedSize and calls updateUploadProgress. These fields are reset at the start of each
 * intent. The JSON reply then sets the notification to finished with the uploaded Article, or to
 * failed with the server's description.
 */
package kr.co.caltetec.kstar.network;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.notification.LocalNotificationManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ImageUploadService extends IntentService {

	/**
	 * Extra keys read in onHandleIntent; the content type must start with "image" when the data
	 * Uri is a file.
	 */
	public static final String kIntentKeyCelebId = "celebId";
	public static final String kIntentKeyContentType = "contentType";
	public static final String kIntentKeyComment = "comment";

	/**
	 * Token returned by createNewUploadNotification; 0 means no notification exists yet, which the
	 * catch block checks before reporting a failure.
	 */
	int mNotiTokenId;
	NotificationManager mNotifyMgr;
	NotificationCompat.Builder mNotiBuilder;

	/**
	 * Set only for file uploads, to the byte length of the file data; it is the denominator in
	 * updateUploadProgress.
	 */
	int mFileSize;
	/**
	 * Counts every byte written for the whole entity, including multipart boundaries, headers and
	 * the comment part, so it can exceed mFileSize.
	 */
	int mUploadedSize;

	Bitmap mIcon;
	
	/**
	 * Non-static inner class so its writes can update the service's counters; each write forwards
	 * to the wrapped stream first and only then counts and refreshes progress.
	 */
	class CountingOutputStream extends FilterOutputStream {

		CountingOutputStream(OutputStream out) {
			super(out);
		}
		
		public void write(int b) throws IOException {
        	out.write(b);
			mUploadedSize++;
			updateUploadProgress();
        }

		/**
		 * These array writes call out.write directly rather than super, so FilterOutputStream's
		 * per-byte fallback is bypassed and each byte is counted once.
		 */
		public void write(byte[] b) throws IOException {
        	out.write(b);
			mUploadedSize += b.length; 
			updateUploadProgress();
		}

		public void write(byte[] b, int off, int len) throws IOException {
        	out.write(b, off, len);
			mUploadedSize += len;
			updateUploadProgress();
		}

	}
	
	/**
	 * The name is used for the IntentService worker thread, which handles queued intents one at a
	 * time.
	 */
	public ImageUploadService() {
		super("ImageUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Reset per intent because the same service instance may process several uploads in
			// sequence.
			mUploadedSize = 0;
			mFileSize = 0;
			mNotiTokenId = 0;
			Charset chars = Charset.forName("UTF-8");

			String celebId = intent.getExtras().getString(kIntentKeyCelebId);
			String contentType = intent.getExtras().getString(kIntentKeyContentType);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(AppConfig.buildAPIUrl(FansomeUri.getPostPhoto(celebId)));

			httpPost.setHeader("x-os-type", "android");
			httpPost.setHeader("x-os-version", "" + Build.VERSION.SDK_INT);
			httpPost.setHeader("x-app-version", "" + Util.getAppVersionCode());

			Map<String, String> headerMap = new HashMap<String, String>();
			// addSessionCookie fills the map, and only its "Cookie" entry is copied onto the
			// request.
			KStarApplication.getInstance().addSessionCookie(headerMap, false);
			httpPost.setHeader("Cookie", headerMap.get("Cookie"));

			Uri path = intent.getData();

			// Overriding writeTo routes all entity output through the counting stream, so progress
			// follows the bytes actually sent.
			MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE) {
				@Override
				public void writeTo(OutputStream outstream) throws IOException {
					super.writeTo(new CountingOutputStream(outstream));
				}
			};

			// Only a "file" scheme, in any case, sends file bytes; any other Uri is sent as its
			// string in the attachLink part.
			if (path.getScheme().equalsIgnoreCase("file")) {

				// Read file contents into a byte array
				byte[] data;
				String fileNameToUpload;

				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Any other content type throws Error, which the catch (Exception) below does
					// not intercept.
					if (contentType.startsWith("image")) {
						// photo
						BufferedInputStream bis = null;
						try {
							bis = new BufferedInputStream(new FileInputStream(
									path.getPath()));

							byte[] buf = new byte[1024];
							int len;
							while ((len = bis.read(buf)) != -1) {
								bos.write(buf, 0, len);
							}

							// For example, "image/png" gives the extension "png", so the part is
							// named "image.png".
							String ext = MimeTypeMap.getSingleton()
									.getExtensionFromMimeType(contentType);
							fileNameToUpload = "image." + ext;

						} finally {
							if (bis != null) {
								bis.close();
							}
						}
					} else {
						throw new Error("Unknown content type.");
					}

					data = bos.toByteArray();
					mFileSize = data.length;

					multiPartEntity.addPart("attachments", new ByteArrayBody(
							data, fileNameToUpload));
				}

			} else {
				// Pass the link
				multiPartEntity.addPart("attachLink",
						new StringBody(path.toString(), chars));
			}

			String comment = intent.getExtras().getString(kIntentKeyComment);
			if (comment != null) {
				multiPartEntity.addPart("content", new StringBody(comment, chars));
			}

			httpPost.setEntity(multiPartEntity);
			mIcon = null;
			
			// Created before execute so that progress updates made during writeTo already have a
			// token to target.
			mNotiTokenId = LocalNotificationManager.createNewUploadNotification(mIcon);
			HttpParams httpRequestParams = httpClient.getParams();
			// 30-second limits for connecting and for waiting on socket reads.
			HttpConnectionParams.setConnectionTimeout(httpRequestParams, 30 * 1000);
			HttpConnectionParams.setSoTimeout(httpRequestParams, 30 * 1000);

			HttpResponse response = httpClient.execute(httpPost, localContext);

			// The body is read line by line and joined without line breaks before JSON parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        StringBuilder bb = new StringBuilder();
	        String aux = null;
	        while ((aux = reader.readLine()) != null) {
	             bb.append(aux);
	        }
	        reader.close();
	        httpClient.getConnectionManager().shutdown();

			String s = bb.toString();
	        JSONObject respObj = new JSONObject(s);
	        
	        // Success needs both HTTP 200 and "ok" equal to 1; optInt yields 0 when "ok" is
	        // absent, so a missing flag counts as failure.
	        if (response.getStatusLine().getStatusCode() == 200 && respObj.optInt("ok") == 1) {
	        	// success
	        	JSONObject uploaded = respObj.getJSONObject("data");
	        	Article photo = Util.readJSONObject(uploaded, Article.class);
				LocalNotificationManager.updateUploadNotificationFinished(mNotiTokenId, photo, mIcon);
	        } else {
	        	LocalNotificationManager.updateUploadNotificationFailed(mNotiTokenId, respObj.optString("description"), mIcon);
	        }

		} catch (Exception e) {

			// Also covers failures before the notification was created, such as a missing extra or
			// a JSON parse error, by creating one so the failure message still appears.
			ErrorUtil.handleUnexpectedException(e, false);
			String errMsg = KStarApplication.getInstance().getString(R.string.error_unknown_error, e.toString());
			if (mNotiTokenId == 0) {
				mNotiTokenId = LocalNotificationManager.createNewUploadNotification(mIcon);
			}
			LocalNotificationManager.updateUploadNotificationFailed(mNotiTokenId, errMsg, mIcon);
		}
	}
	
	/**
	 * Example: 50,000 file bytes and 51,200 bytes written, including multipart overhead, give
	 * 1.024, which is clamped to 1.0.
	 */
	void updateUploadProgress() {
		float progressRatio = (float)mUploadedSize/(float)mFileSize;
		if (progressRatio >= 1.0f) {
			progressRatio = 1.0f;
		}
		
		LocalNotificationManager.updateUploadProgress(mNotiTokenId, progressRatio, mIcon);
	}
	
}
