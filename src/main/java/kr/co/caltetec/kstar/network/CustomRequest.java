/*
 * Volley request whose response body is parsed into a JSONObject and whose headers carry the app's
 * session cookie. The caller's path goes through AppConfig.buildAPIUrl in the constructor. On
 * Volley's network thread, parseNetworkResponse first hands the response headers to
 * KStarApplication.checkSessionCookie and then decodes the body. Volley later passes the parsed
 * object to deliverResponse. getHeaders asks the application to add the cookie each time headers
 * are built, with the flag chosen by mUseCookie, so setUseCookie must be called before the request
 * is queued for it to count.
 */
package kr.co.caltetec.kstar.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> mListener;
    protected Map<String, String> mParams;

    /**
     * Defaults to true. When it is false, getHeaders calls addSessionCookie with true instead of
     * false.
     */
    boolean mUseCookie = true;

    public void setUseCookie(boolean useCookie) {
        mUseCookie = useCookie;
    }

    public CustomRequest(int method, String url, Response.Listener<JSONObject> responseListener,
                         Response.ErrorListener errorListener) {
        super(method, AppConfig.buildAPIUrl(url), errorListener);
        mListener = responseListener;
    }

    @Override
    protected void deliverResponse(JSONObject res) {
        // A null listener is allowed, and the parsed result is then dropped.
        if (mListener != null) {
            mListener.onResponse(res);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result;

        try {
            KStarApplication.getInstance().checkSessionCookie(response.headers);

            // The charset is taken from the response's Content-Type header, and HttpHeaderParser
            // supplies its default when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // A body that is not a JSON object, such as a JSON array or empty text, throws
            // JSONException and is delivered to the error listener as a ParseError.
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // Volley's base getHeaders returns an immutable empty map, so it is replaced by a HashMap
        // that addSessionCookie can write into.
        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }

        if (mUseCookie) {
            KStarApplication.getInstance().addSessionCookie(headers, false);
        } else {
            KStarApplication.getInstance().addSessionCookie(headers, true);
        }
        return headers;
    }

}
