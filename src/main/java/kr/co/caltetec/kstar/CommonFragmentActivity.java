package kr.co.caltetec.kstar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;

import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FacebookUpdateRequest;

/**
 * Base of the screens with fragments; the same finish-all and Facebook hooks as CommonActivity.
 * Activity results reach the fragments and, for a screen bound to Facebook, the active session.
 */
public class CommonFragmentActivity extends SherlockFragmentActivity {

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (shouldBindFacebook() && Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	protected boolean shouldBindFacebook() {
		return false;
	}

	/**
	 * Once the session opens for a user who chose Facebook, the server gets the new token.
	 */
	protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		if (session != null && session.isOpened() && LocalData.getFacebookAuthenticated()) {
			RequestContextManager.getRequestContext().getRequestQueue().add(
					FacebookUpdateRequest.createRequest(session, new FacebookUpdateRequest.ResponseListener() {
						@Override
						public void onSuccessful(FacebookUpdateRequest.Response response) {
						}

						@Override
						public void onFailure(VolleyError err) {
							ErrorUtil.handleVolleyError(err, false, null);
						}
					}));
		}
	}

	/**
	 * Same as CommonActivity.ensureFacebookLogin.
	 */
	protected Pair<Session, Boolean> ensureFacebookLogin(boolean allowLoginUI) {
		return CommonActivity.ensureFacebookLogin(this, allowLoginUI, mSessionCallback);
	}
}
