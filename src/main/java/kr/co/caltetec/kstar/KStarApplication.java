package kr.co.caltetec.kstar;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.mpx.content.ContentInspector;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application object, used everywhere as the app's Context. It sets up crash reports, the
 * image loader and MemDB, and keeps the server session cookie.
 */
@ReportsCrashes(formKey = "")
public class KStarApplication extends Application {

	private static KStarApplication sInstance;

	private DisplayImageOptions mPhotoDisplayOptions;
	// Outlives a recreated UploadPhotoFragment.
	private ContentInspector mCurrentRunningInspectorForUpload;

	public static KStarApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		ACRA.init(this);

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// The default configuration adds a memory cache and a disc cache.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultOptions)
				.build());
		mPhotoDisplayOptions = new DisplayImageOptions.Builder()
				.cloneFrom(defaultOptions)
				.resetViewBeforeLoading(true)
				.build();

		MemDB.createInstance(this);
	}

	/**
	 * Puts the stored session ("name=value") into the "Cookie" header, unless withoutSession is
	 * true or no session is stored.
	 */
	public void addSessionCookie(Map<String, String> headers, boolean withoutSession) {
		String cookie = LocalData.getLoginCookie();
		if (!withoutSession && !cookie.isEmpty()) {
			headers.put("Cookie", cookie);
		}
	}

	/**
	 * Stores the "name=value" part of a response's Set-Cookie as the session.
	 */
	public void checkSessionCookie(Map<String, String> responseHeaders) {
		String setCookie = responseHeaders.get("Set-Cookie");
		if (setCookie != null) {
			String cookie = setCookie.split(";", 2)[0].trim();
			if (!cookie.isEmpty()) {
				LocalData.storeLoginCookie(cookie);
			}
		}
	}

	public DisplayImageOptions getDefaultImageDisplayOptionsForPhoto() {
		return mPhotoDisplayOptions;
	}

	public ContentInspector getCurrentRunningInspectorForUpload() {
		return mCurrentRunningInspectorForUpload;
	}

	public void setCurrentRunningInspectorForUpload(ContentInspector inspector) {
		mCurrentRunningInspectorForUpload = inspector;
	}
}
