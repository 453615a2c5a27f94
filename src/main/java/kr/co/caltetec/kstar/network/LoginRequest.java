/*
 * Builds Volley POST requests for three login modes: basic credentials, a Facebook session token
 * and a Weibo access token. All three share one success handler. It maps the JSON reply into
 * Response, installs the server configuration, stores the user id and login method, saves any
 * permissions, sends device info, runs an optional extra step and then calls onSuccessful. The
 * Facebook and Weibo error listeners turn HTTP 400 into onSSOFailedShouldRetry, and every other
 * error reaches onFailure.
 */
package kr.co.caltetec.kstar.network;

import android.os.Bundle;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.facebook.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.ServerConfigurable;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.Util.Block;
import kr.co.caltetec.kstar.model.KStarUser;

import org.json.JSONObject;

public class LoginRequest {

	/**
	 * Filled from the whole login reply by Util.readJSONObject in the success handler; user and
	 * loginMethod must be present or that handler reports a failure.
	 */
	public static final class Response {
		public KStarUser user;
		public String loginMethod;
		public List<String> permissions;
		public boolean missingCelebList;
		public boolean missingNickname;
		public ServerConfigurable configuration;
	}
	
	/**
	 * Each built request ends in exactly one of these callbacks, whether through the success
	 * handler or one of the error listeners.
	 */
	public static interface ResponseListener {
		public void onSuccessful(Response res);
		public void onFailure(VolleyError err);
		public void onSSOFailedShouldRetry(String authProvider); // authProvider will be "weibo" or "facebook"		
	}
	
	/**
	 * Sends mode "basic" with the id or email as "un" and the password as "pw".
	 */
	public static CustomPostRequest createBasicLoginRequest(
			String userIdOrEmail,
			String password,
			ResponseListener listener) {	
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("mode", "basic");
		params.put("un", userIdOrEmail);
		params.put("pw", password);

		return new CustomPostRequest(FansomeUri.getLogin(),
				params,
				createResponseListener(listener),
				createErrorListener(listener));
	}

	public static CustomPostRequest createFacebookLoginRequest(Session session, ResponseListener listener) {

		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("mode", "facebook");
		params.put("accessToken", session.getAccessToken());
		// Expiry is sent as a decimal string of milliseconds since the epoch.
		params.put("tokenExpires", "" + session.getExpirationDate().getTime());

		return new CustomPostRequest(FansomeUri.getFacebookAuth(),
				params,
				createResponseListener(listener),
				createFacebookErrorListener(listener));
	}
	
	public static CustomPostRequest createWeiboLoginRequest(final Bundle weiboResult, ResponseListener listener) {
		
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("mode", "weibo");
		params.put("accessToken", weiboResult.getString("access_token"));
		// Weibo sends an empty expiry string and only the access token.
		params.put("tokenExpires", "");

		return new CustomPostRequest(FansomeUri.getWeiboAuth(),
				params,
				createResponseListener(listener, new Block() {
					@Override
					public void run(Object extra) {
						LocalData.setWeiboBundle(weiboResult);
					}
				}),
				createWeiboErrorListener(listener));
	}
	
	/**
	 * Errors without an HTTP response, such as timeouts, have a null networkResponse and fall
	 * through to the default onFailure path.
	 */
	private static ErrorListener createWeiboErrorListener(final ResponseListener listener) {
		final ErrorListener defaultListener = createErrorListener(listener);

		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 400 means that weibo auth failed
				if (error.networkResponse != null &&
						error.networkResponse.statusCode == 400) {

					ErrorUtil.handleVolleyError(error, false, null);
					listener.onSSOFailedShouldRetry("weibo");

				} else {
					defaultListener.onErrorResponse(error);
				}
			}
		};
	}
	
	/**
	 * Same 400 handling as the Weibo variant, reporting "facebook" as the provider to retry.
	 */
	protected static ErrorListener createFacebookErrorListener(final ResponseListener listener) {

		final ErrorListener defaultListener = createErrorListener(listener);

		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 400 means that facebook auth failed
				if (error.networkResponse != null &&
						error.networkResponse.statusCode == 400) {

					ErrorUtil.handleVolleyError(error, false, null);
					listener.onSSOFailedShouldRetry("facebook");

				} else {
					defaultListener.onErrorResponse(error);
				}
			}
		};
	}
	
	/**
	 * Variant with no extra step, used by the basic and Facebook requests.
	 */
	protected static com.android.volley.Response.Listener<JSONObject> createResponseListener(final ResponseListener listener) {
		return createResponseListener(listener, null);
	}
	
	protected static com.android.volley.Response.Listener<JSONObject> createResponseListener(final ResponseListener listener, final Block successBlock) {
		return new com.android.volley.Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject res) {

                try {
                    // Any exception from here on, such as a null user or loginMethod, is caught
                    // and turned into onFailure carrying the exception text.
                    Response response = Util.readJSONObject(res, Response.class);
                    ServerConfigurable.setInstance(response.configuration);

                    KStarUser user = response.user;

                    // The two flags come from loginMethod; for example, "weibo" gives false then
                    // true, and "basic" gives false for both.
                    LocalData.storeLoginUserId(user.id,
                            response.loginMethod.equals("facebook"),
                            response.loginMethod.equals("weibo"));

                    // A null permissions list skips the update.
                    if (response.permissions != null) {
                        LocalData.setUserPermissions(response.permissions);
                    }

                    // Sent only after the user id is stored.
                    DeviceInfoUpdateRequest.send();

                    if (successBlock != null) {
                        // The block receives the raw reply JSON, not the parsed Response.
                        successBlock.run(res);
                    }
                    listener.onSuccessful(response);

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(new VolleyError(e.toString()));
                }
			}

		};
	}
	
	/**
	 * Passes every error straight to onFailure; the SSO listeners fall back to it for statuses
	 * other than 400.
	 */
	protected static ErrorListener createErrorListener(final ResponseListener listener) {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				listener.onFailure(err);
			}
		};
	}
}
