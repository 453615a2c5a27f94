package kr.co.caltetec.mpx.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.network.DeviceInfoUpdateRequest;

/**
 * Keeps this device's GCM registration id together with the app version it was made for; an id
 * made by another version is not used. Asked while there is no id, it registers in the background
 * and then sends the device info again, this time with the id.
 */
public class GCMUtil {
	private static final String SENDER_ID = "kstar";
	private static final String PREFERENCE_FILE = ".gcm";
	private static final String KEY_REGISTRATION_ID = "registrationId";
	private static final String KEY_APP_VERSION = "appVersion";

	private static boolean sRegistering = false;

	public static int getAppVersion() {
		return Util.getAppVersionCode();
	}

	public static String getStoredRegistrationId() {
		SharedPreferences sp = getPreferences();
		if (sp.getInt(KEY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
			return null;
		}
		return sp.getString(KEY_REGISTRATION_ID, null);
	}

	public static boolean hasRegistrationId() {
		if (getStoredRegistrationId() != null) {
			return true;
		}
		registerInBackground();
		return false;
	}

	private static SharedPreferences getPreferences() {
		return KStarApplication.getInstance().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	private static synchronized void registerInBackground() {
		if (sRegistering) {
			return;
		}
		sRegistering = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean registered = false;
				try {
					String id = GoogleCloudMessaging.getInstance(KStarApplication.getInstance()).register(SENDER_ID);
					getPreferences().edit().putString(KEY_REGISTRATION_ID, id).putInt(KEY_APP_VERSION, getAppVersion()).commit();
					registered = true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					synchronized (GCMUtil.class) {
						sRegistering = false;
					}
				}
				LocalData.setGCMRegistrationStatus(registered ? LocalData.GCMRegistrationStatus.REGISTERED
						: LocalData.GCMRegistrationStatus.UNAVAILABLE);
				if (registered) {
					// Volley's queue is used from the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							DeviceInfoUpdateRequest.send();
						}
					});
				}
			}
		}).start();
	}
}
