package kr.co.caltetec.kstar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Server hosts and build facts. The hosts start as ServerEndpoint.Production's; the system
 * property "kstar.server" (e.g. "http://127.0.0.1:34567") points all three at one local server.
 * LocalData.ServerEndpoint.activate() may still replace them.
 */
public class AppConfig {
	private static final String SERVER_OVERRIDE = System.getProperty("kstar.server");

	public static String APP_SERVER_HOST = SERVER_OVERRIDE != null ? SERVER_OVERRIDE : "http://api.service.example";
	public static String IMAGE_SERVER_HOST = SERVER_OVERRIDE != null ? SERVER_OVERRIDE : "http://api.service.example";
	public static String BLOG_SERVER_HOST = SERVER_OVERRIDE != null ? SERVER_OVERRIDE : "http://api.service.example:9778";

	public static final String WEIBO_APP_KEY = "weibo-app-key";
	public static final String WEIBO_REDIRECT_URI = "http://localhost/weibo/callback";

	/**
	 * The path (with its query) is already encoded and is appended as it is.
	 */
	public static String buildAPIUrl(String path) {
		return APP_SERVER_HOST + path;
	}

	/**
	 * A debuggable build is a development build.
	 */
	public static boolean isProduction() {
		return (KStarApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	/**
	 * Same form as the load screen shows, e.g. "v1.0 - b3"; empty if the package is not found.
	 */
	public static String getVersionString() {
		Context ctx = KStarApplication.getInstance();
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return "v" + pInfo.versionName + " - b" + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
