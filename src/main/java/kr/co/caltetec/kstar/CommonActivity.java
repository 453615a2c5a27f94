package kr.co.caltetec.kstar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import kr.co.caltetec.kstar.model.LocalEventManager;

/**
 * Base of the screens without fragments. Each screen finishes on the finish-all-activities
 * broadcast (sent when the session has expired). A screen whose shouldBindFacebook() is true
 * follows the active Facebook session's state changes through onSessionStateChanged.
 * Subclasses pass activity results to the Facebook session themselves.
 */
public class CommonActivity extends SherlockActivity {

	private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private final Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalEventManager.registerReceiverForFinishAllActivities(mFinishReceiver);
		if (shouldBindFacebook() && Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(mSessionCallback);
		}
	}

	@Override
	protected void onDestroy() {
		LocalEventManager.unregisterReceiver(mFinishReceiver);
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(mSessionCallback);
		}
		super.onDestroy();
	}

	protected boolean shouldBindFacebook() {
		return false;
	}

	protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
	}

	/**
	 * Returns (session, true) when the active session is already open. Otherwise it starts opening
	 * one (with login UI only if allowLoginUI) and returns (session or null, false); the outcome
	 * then arrives through onSessionStateChanged.
	 */
	protected Pair<Session, Boolean> ensureFacebookLogin(boolean allowLoginUI) {
		return ensureFacebookLogin(this, allowLoginUI, mSessionCallback);
	}

	/** Both base screens' ensureFacebookLogin, the session's changes going to callback. */
	static Pair<Session, Boolean> ensureFacebookLogin(Activity activity, boolean allowLoginUI, Session.StatusCallback callback) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			return Pair.create(session, true);
		}
		session = Session.openActiveSession(activity, allowLoginUI, callback);
		return Pair.create(session, session != null && session.isOpened());
	}
}
