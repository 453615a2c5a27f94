package kr.co.caltetec.kstar;

import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.network.LoginRequest;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests, which run the app's own classes against the API replacement. */
public final class TestSupport {

	/**
	 * Runs the main looper, its clock going on as time passes, until the condition holds: Volley
	 * delivers the API replacement's answers on it from its own network threads.
	 */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Signs a fresh e-mail user up as SignupEmailActivity does (KStarApplication keeps the session
	 * cookie, LocalData the credentials and user id), then sets its profile (see setProfile).
	 * Returns the new user's id.
	 */
	public static String signIn(String nickname, boolean withCelebs) throws Exception {
		String email = "u" + UUID.randomUUID() + "@example.com";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", email);
		params.put("password", "pw");
		String id = post(FansomeUri.getSignup(), params).getJSONObject("data").getString("id");
		LocalData.storeLoginCredential(new Pair<String, String>(email, "pw"));
		LocalData.storeLoginUserId(id, false, false);
		setProfile(nickname, withCelebs);
		return id;
	}

	/**
	 * For the signed-in user: with a nickname (letters and digits, unique on the server) sets it as
	 * EnterProfileActivity does, and with celebs follows the seed's celebs 1 and 2 as
	 * CelebPickActivity does.
	 */
	public static void setProfile(String nickname, boolean withCelebs) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		if (nickname != null) {
			params.put("nickname", nickname);
			post(FansomeUri.getUpdateProfile(), params);
		}
		if (withCelebs) {
			params.clear();
			params.put("celebs", "1,2");
			post(FansomeUri.getPostMultiCelebFollow(), params);
		}
	}

	/**
	 * Signs in as the API replacement's admin, admin@example.com with the password "admin" (signed
	 * up on first use in a run). Returns its user id; LocalData holds its permissions.
	 */
	public static String signInAdmin() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", "admin@example.com");
		params.put("password", "admin");
		try {
			post(FansomeUri.getSignup(), params);
		} catch (AssertionError alreadySignedUp) {
		}
		return logIn("admin@example.com", "admin");
	}

	/**
	 * Logs in by e-mail through LoginRequest, as LoadActivity does, so LocalData holds the user id
	 * and permissions from the reply. Returns the user id.
	 */
	public static String logIn(String email, String password) throws Exception {
		final Object[] out = new Object[1];
		RequestContextManager.getRequestContext().getRequestQueue().add(LoginRequest.createBasicLoginRequest(email, password,
				new LoginRequest.ResponseListener() {
					public void onSuccessful(LoginRequest.Response res) {
						out[0] = res;
					}

					public void onFailure(VolleyError err) {
						out[0] = err;
					}

					public void onSSOFailedShouldRetry(String authProvider) {
					}
				}));
		until(() -> out[0] != null);
		if (out[0] instanceof VolleyError) {
			throw new AssertionError("login of " + email + " failed: " + out[0]);
		}
		LocalData.storeLoginCredential(new Pair<String, String>(email, password));
		return ((LoginRequest.Response) out[0]).user.id;
	}

	/** Sends one CustomPostRequest through the app's queue and returns its answer. */
	public static JSONObject post(String path, Map<String, Object> params) throws Exception {
		final Object[] out = new Object[1];
		RequestContextManager.getRequestContext().getRequestQueue().add(new CustomPostRequest(path,
				new HashMap<String, Object>(params), r -> out[0] = r, e -> out[0] = e));
		return answer(path, out);
	}

	/** Sends one GET CustomRequest through the app's queue and returns its answer. */
	public static JSONObject get(String path) throws Exception {
		final Object[] out = new Object[1];
		RequestContextManager.getRequestContext().getRequestQueue().add(new CustomRequest(Request.Method.GET, path,
				r -> out[0] = r, e -> out[0] = e));
		return answer(path, out);
	}

	private static JSONObject answer(String path, Object[] out) throws Exception {
		until(() -> out[0] != null);
		if (out[0] instanceof VolleyError) {
			throw new AssertionError(path + " failed: " + out[0]);
		}
		return (JSONObject) out[0];
	}

	/**
	 * Gives the app a new Volley queue. The queue outlives a test, and Volley holds a request back
	 * while one to the same URL is unanswered: an answer that came as an earlier test ended, never
	 * delivered, would hold that URL back for good (e.g. the device registration every sign-in
	 * sends without waiting). Call it first thing in a test that waits on such a request.
	 */
	public static void freshRequestQueue() throws Exception {
		Field field = RequestContextManager.class.getDeclaredField("sRequestContext");
		field.setAccessible(true);
		RequestContext old = (RequestContext) field.get(null);
		if (old != null) {
			old.getRequestQueue().stop();
		}
		field.set(null, null);
	}
}
