// Stand-in for the Facebook Android SDK's Session API (a sign-in service, not rebuilt).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * A session that signs in without asking anyone: opening grants a generated token, which is kept
 * in the app's preferences so a later start can open again without UI. State changes reach the
 * callbacks on the main thread. A token names the install's account (see getUserId), as the real
 * service lets a server look a token's account up.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
	private static Session sActiveSession;

	private final SharedPreferences mCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState;
	private String mAccessToken;
	private Date mExpirationDate;

	public Session(Context context) {
		mCache = context.getApplicationContext().getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		mAccessToken = mCache.getString("token", null);
		mExpirationDate = new Date(mCache.getLong("expires", 0));
		mState = hasValidToken() ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Without login UI a session opens only from a cached token; otherwise null is returned and
	 * the active session is left as it was.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (!allowLoginUI && session.mState != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		if (callback != null) {
			session.addCallback(callback);
		}
		session.open();
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	private void open() {
		mState = SessionState.OPENING;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mState != SessionState.OPENING) {
					return;
				}
				if (!hasValidToken()) {
					mAccessToken = "fb-" + getUserId() + "-" + UUID.randomUUID();
					mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
					mCache.edit().putString("token", mAccessToken).putLong("expires", mExpirationDate.getTime()).commit();
				}
				changeState(SessionState.OPENED);
			}
		});
	}

	private boolean hasValidToken() {
		return mAccessToken != null && mExpirationDate.after(new Date());
	}

	private void changeState(SessionState state) {
		mState = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, null);
		}
	}

	public final boolean isOpened() {
		return mState.isOpened();
	}

	public final boolean isClosed() {
		return mState.isClosed();
	}

	public final SessionState getState() {
		return mState;
	}

	public final String getAccessToken() {
		return mAccessToken;
	}

	public final Date getExpirationDate() {
		return mExpirationDate;
	}

	public final void close() {
		if (mState.isClosed()) {
			return;
		}
		mState = SessionState.CLOSED;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				changeState(SessionState.CLOSED);
			}
		});
	}

	public final void closeAndClearTokenInformation() {
		mCache.edit().remove("token").remove("expires").commit();
		mAccessToken = null;
		mExpirationDate = new Date(0);
		close();
	}

	/**
	 * Sign-in here needs no activity of its own, so no result belongs to the session.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** The signed-in account's id: made once per install, so every sign-in is the same user. */
	String getUserId() {
		String id = mCache.getString("user_id", null);
		if (id == null) {
			id = "" + (100000000000L + new Random().nextInt(Integer.MAX_VALUE));
			mCache.edit().putString("user_id", id).commit();
		}
		return id;
	}
}
