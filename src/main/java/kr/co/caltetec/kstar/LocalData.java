/*
 * Static accessors over one private SharedPreferences file. The file holds the login credential,
 * session cookie, social-login flags and Weibo token, plus app settings such as image quality,
 * push options and the chosen server. Each getter supplies a default when its key is absent, and
 * each setter writes one or a few keys and commits synchronously. Enum settings are stored by
 * ordinal and read back by indexing values(), so the order of enum constants is part of the stored
 * format. Every key shares the file, so purgeLoginCredential clears the settings too.
 */
package kr.co.caltetec.kstar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

import kr.co.caltetec.kstar.network.ErrorUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalData {
	/**
	 * Every key below is stored in this single file, including the settings that have nothing to
	 * do with login.
	 */
	private static final String LOGIN_PREFERENCE_FILE = ".login";
	private static final String LOGIN_KEY_PHONENUMBER = "phone";
	private static final String LOGIN_KEY_UUID = "uuid";
	private static final String SESSION_KEY = "session";
	private static final String USER_PERMISSION_KEY = "userPermission";
	private static final String DEVICE_UDID_KEY = "deviceId";
	private static final String USER_ID = "userId";
	private static final String LOGIN_WITH_FACEBOOK = "loginWithFacebook";
	private static final String LOGIN_WITH_WEIBO = "loginWithWeibo";
	private static final String WEIBO_ACCESS_TOKEN = "weiboAccessToken";
	private static final String WEIBO_UID = "weiboUserId";
	private static final String SELECTED_CATEGORY_KEY = "lastSelectedCategory";
	private static final String GCM_REG_STATUS_KEY = "GCMStatus";
	private static final String GCM_LATEST_NEWS_ID_KEY = "gcmLatestNewsId";
	private static final String USER_PUSH_SETTING_KEY = "userPushSetting";
	private static final String PHOTO_QUALITY_KEY = "photoQuality";
	private static final String PUSH_OPTION_KEY = "pushOption";
	private static final String SERVER_ENDPOINT_KEY = "serverEndPoint";

	/**
	 * Values for the user push setting. ENABLED is the default returned when nothing is stored.
	 */
	public static final int USER_PUSH_SETTING_DISABLED = 0;
	public static final int USER_PUSH_SETTING_ENABLED = 1;
	
	/**
	 * Returns null unless both phone and uuid are stored. first is the phone and second is the
	 * uuid.
	 */
	public static Pair<String, String> getLoginCredential() {
		SharedPreferences	sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		String pn = sp.getString(LOGIN_KEY_PHONENUMBER, null);
		String uuid = sp.getString(LOGIN_KEY_UUID, null);
		if (pn == null || uuid == null) return null;
		return new Pair<String, String>(pn, uuid);
	}
	
	public static void purgeLoginCredential() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// clear() removes every key in the file, including settings and the server choice, before
		// the cookies are dropped.
		sp.edit().clear().commit();
		purgeLoginCookie();
	}
	
	public static void purgeLoginCookie() {
		// Removes only the stored session string and every WebView cookie. Credentials and
		// settings stay.
		CookieSyncManager.createInstance(KStarApplication.getInstance());
		CookieManager	cm = CookieManager.getInstance();
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().remove(SESSION_KEY).commit();
		cm.removeAllCookie();
	}
	
	public static void storeLoginCredential(Pair<String, String> cred) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// cred.first is stored as the phone and cred.second as the uuid, the order that
		// getLoginCredential reads back.
		sp.edit().putString(LOGIN_KEY_PHONENUMBER, 	cred.first).putString(LOGIN_KEY_UUID, cred.second).commit();
	}
	
	public static void storeLoginUserId(String userId, boolean loginWithFacebook, boolean loginWithWeibo) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// LoadActivity reads these two flags to choose between a Facebook login and a Weibo login
		// at startup.
		sp.edit().putString(USER_ID, userId).putBoolean(LOGIN_WITH_FACEBOOK, loginWithFacebook).putBoolean(LOGIN_WITH_WEIBO, loginWithWeibo).commit();
	}

	public static String getLoginUserId() {
		SharedPreferences	sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sp.getString(USER_ID, null);
	}
	
	public static boolean getShouldLoginUsingFacebook() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// False when unset, so the Facebook path is skipped unless it has been stored.
		return sp.getBoolean(LOGIN_WITH_FACEBOOK, false);
	}
	
	public static boolean getShouldLoginUsingWeibo() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sp.getBoolean(LOGIN_WITH_WEIBO, false);
	}
	
	public static Bundle getWeiboBundle() {
		Bundle b = null;
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Rebuilds a bundle under the same keys that setWeiboBundle reads, "access_token" and
		// "uid". It returns null unless both values are stored.
		String accessToken = sp.getString(WEIBO_ACCESS_TOKEN, null);
		String uid = sp.getString(WEIBO_UID, null);
		if (accessToken != null && uid != null) {
			b = new Bundle();
			b.putString("access_token", accessToken);
			b.putString("uid", uid);
		}
		return b;
	}
	
	public static void setWeiboBundle(Bundle bundle) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// A key missing from the bundle is stored as null, and getWeiboBundle then returns null.
		sp.edit().putString(WEIBO_ACCESS_TOKEN, bundle.getString("access_token")).putString(WEIBO_UID, bundle.getString("uid")).commit();
	}
	
	public static void storeLoginCookie(String cookie) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putString(SESSION_KEY, cookie).commit();
	}
	
	public static String getLoginCookie() {
		SharedPreferences	sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Returns an empty string, not null, when no cookie is stored.
		return sp.getString(SESSION_KEY, "");
	}

	private static final String FACEBOOK_PROFILE_AUTHENTICATED_KEY = "fbAuthenticated";
	/**
	 * LoadActivity attempts a Facebook login only when this flag and the Facebook login flag are
	 * both true. It defaults to false.
	 */
	public static boolean getFacebookAuthenticated() {
		SharedPreferences	sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sp.getBoolean(FACEBOOK_PROFILE_AUTHENTICATED_KEY, false);		
	}

	public static void setFacebookAuthenticated(boolean authenticated) {
		SharedPreferences	sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putBoolean(FACEBOOK_PROFILE_AUTHENTICATED_KEY, authenticated).commit();
	}
	
	public enum ImageRequestPolicy {
		MINIMIZE_NETWORK,
		DEFAULT,
		MAXIMIZE_QUALITY
	}
	
	public static ImageRequestPolicy getImageRequestPolicy() {
		SharedPreferences	sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// The stored ordinal indexes values(). It defaults to DEFAULT's ordinal when unset.
		return ImageRequestPolicy.values()[sp.getInt(PHOTO_QUALITY_KEY, ImageRequestPolicy.DEFAULT.ordinal())];
	}
	
	public static void setImageRequestPolicy(ImageRequestPolicy policy) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Stores the ordinal, so reordering ImageRequestPolicy changes what already-stored values
		// mean.
		sp.edit().putInt(PHOTO_QUALITY_KEY, policy.ordinal()).commit();
	}

	
	public static String getLastSelectedCategory() {
		SharedPreferences	sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sp.getString(SELECTED_CATEGORY_KEY, null);
	}
	
	public static void setLastSelectedCategory(String categoryId) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putString(SELECTED_CATEGORY_KEY, categoryId).commit();
	}
	
	public enum GCMRegistrationStatus {
		REGISTERED,
		REQUIRES_REGISTRATION,
		UNAVAILABLE,
		FORBIDDEN
	}	
	
	public static GCMRegistrationStatus getGCMRegistrationStatus() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		
		// Defaults to REQUIRES_REGISTRATION when nothing is stored. The stored ordinal indexes
		// values(), so the constant order must stay fixed.
		return GCMRegistrationStatus.values()[sp.getInt(GCM_REG_STATUS_KEY, GCMRegistrationStatus.REQUIRES_REGISTRATION.ordinal())];
	}
	
	public static void setGCMRegistrationStatus(GCMRegistrationStatus status) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putInt(GCM_REG_STATUS_KEY, status.ordinal()).commit();
	}
	
	public static String getDeviceId() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sp.getString(DEVICE_UDID_KEY, null);
	}
	
	public static void setDeviceId(String udid) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putString(DEVICE_UDID_KEY, udid).commit();
	}
	
	public static int getUserPushSetting() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Defaults to USER_PUSH_SETTING_ENABLED. Any int passed to the setter is stored as is.
		return sp.getInt(USER_PUSH_SETTING_KEY, USER_PUSH_SETTING_ENABLED);
	}	
	
	public static void setUserPushSetting(int setting) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putInt(USER_PUSH_SETTING_KEY, setting).commit();
	}
	
	public static String getLatestGCMNewsId() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Returns null until a value has been stored.
		return sp.getString(GCM_LATEST_NEWS_ID_KEY, null);	
	}
	
	public static void setLatestGCMNewsId(String val) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putString(GCM_LATEST_NEWS_ID_KEY, val).commit();
	}

	public enum PushOption {
		PushOptionLoudly,
		PushOptionSilently,
		PushOptionNoPush
	}

	public static PushOption getPushOption() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Defaults to PushOptionSilently when unset. The value is read by ordinal like the other
		// enum settings.
		return PushOption.values()[sp.getInt(PUSH_OPTION_KEY, PushOption.PushOptionSilently.ordinal())];
	}

	public static void setPushOption(PushOption value) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putInt(PUSH_OPTION_KEY, value.ordinal()).commit();
	}
	
	/**
	 * Stored by ordinal, so constants must keep their order. getAPIServerAddress returns the app
	 * host for each constant, and activate writes the app, image and blog hosts into AppConfig.
	 */
	public enum ServerEndpoint {
		Production,
		Developer,
		JeffMacLocal,
		Production2;
		
		public String getAPIServerAddress() {
			switch(this) {
				case Developer:
					return "http://192.168.0.28:2131";
				case JeffMacLocal:
					return "http://dev.service.example:2131";
				case Production:
					return "http://api.service.example";
				case Production2:
					return "http://api.service.example:2132";
			}
			// The switch above returns for each of the four constants. This line satisfies the
			// compiler and repeats the Production host.
			return "http://api.service.example";
		}
		
		/**
		 * Changes only static AppConfig fields, so requests built earlier keep their old host. For
		 * every constant except Developer, the blog host uses a different port from the app host.
		 */
		public void activate() {
			switch(this) {
			case Developer:
				AppConfig.APP_SERVER_HOST = "http://192.168.0.28:2131";
				AppConfig.IMAGE_SERVER_HOST = "http://192.168.0.28:2131";
				AppConfig.BLOG_SERVER_HOST = "http://192.168.0.28:2131";
				break;
			case JeffMacLocal:
				AppConfig.APP_SERVER_HOST = "http://dev.service.example:2131";
				AppConfig.IMAGE_SERVER_HOST = "http://dev.service.example:2131";
				AppConfig.BLOG_SERVER_HOST = "http://dev.service.example:9778";
				break;
			case Production:
				AppConfig.APP_SERVER_HOST = "http://api.service.example";
				AppConfig.IMAGE_SERVER_HOST = "http://api.service.example";
				AppConfig.BLOG_SERVER_HOST = "http://api.service.example:9778";
				break;
			case Production2:
				AppConfig.APP_SERVER_HOST = "http://api.service.example:2132";
				AppConfig.IMAGE_SERVER_HOST = "http://api.service.example:2132";
				AppConfig.BLOG_SERVER_HOST = "http://api.service.example:9778";
				break;
			}
		}
	}
	
	public static ServerEndpoint getAPIServerAddress() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		int ordinal = sp.getInt(SERVER_ENDPOINT_KEY, -1);
		// -1 means no server has been chosen. null is returned, and LoadActivity then leaves
		// AppConfig unchanged.
		if (ordinal == -1) return null;
		return ServerEndpoint.values()[ordinal];
	}

	public static void setAPIServerAddress(ServerEndpoint ep) {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putInt(SERVER_ENDPOINT_KEY, ep.ordinal()).commit();
	}
	
	public static List<String> getUserPermissions() {
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Stored as a JSON array string. The default "[]" gives an empty list.
		String permissions = sp.getString(USER_PERMISSION_KEY, "[]");
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(permissions);
			for (int i = 0; i<array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			// On a parse error the problem is reported, and the entries read before it are
			// returned.
			ErrorUtil.handleUnexpectedException(e, false);
		}
		return list;
	}
	
	public static void setUserPermissions(List<String> permissions) {
		// Serialized as a JSON array string, the form that getUserPermissions parses back.
		JSONArray array = new JSONArray(permissions);
		SharedPreferences sp = KStarApplication.getInstance().getSharedPreferences(LOGIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		sp.edit().putString(USER_PERMISSION_KEY, array.toString()).commit();
	}

}
