/*
 * Sends the current Facebook access token and its expiry time to the server and reports the
 * outcome through a two-method callback. createRequest builds the CustomPostRequest. Its Volley
 * success listener maps the JSON body into the nested Response, and its error listener forwards
 * failures unchanged.
 */
package kr.co.caltetec.kstar.network;

import com.android.volley.VolleyError;
import com.facebook.Session;

import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.Util;

import org.json.JSONObject;

public class FacebookUpdateRequest {
    /**
     * Shares its simple name with Volley's Response, which is why the listener factories below
     * write com.android.volley.Response in full.
     */
    public static final class Response {
        public int ok;
    }

    public interface ResponseListener {
        public void onSuccessful(Response response);
        public void onFailure(VolleyError err);
    }

    public static CustomPostRequest createRequest(Session session, ResponseListener listener) {
        Map<String, Object> params = new HashMap<String, Object>(3);
        params.put("accessToken", session.getAccessToken());
        // The expiry is sent as epoch milliseconds in string form.
        params.put("tokenExpires", "" + session.getExpirationDate().getTime());

        return new CustomPostRequest(
                FansomeUri.updateFacebookToken(),
                params,
                FacebookUpdateRequest.createResponseListener(listener),
                FacebookUpdateRequest.createErrorListener(listener)
        );
    }

    protected static com.android.volley.Response.Listener<JSONObject> createResponseListener(final ResponseListener listener) {
        return new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                try {
                    // A body that cannot be mapped onto Response reaches onFailure as a
                    // VolleyError carrying only the exception text, with no networkResponse.
                    Response response = Util.readJSONObject(res, Response.class);
                    listener.onSuccessful(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(new VolleyError(e.toString()));
                }
            }
        };
    }

    protected static com.android.volley.Response.ErrorListener createErrorListener(final ResponseListener listener) {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                listener.onFailure(err);
            }
        };
    }
}
