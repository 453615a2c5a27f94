// Stand-in for the Facebook Android SDK's Graph API Request (a sign-in service, not rebuilt).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Answers "me" from the session itself: an open session yields its account, any other none.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public final void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				if (mSession != null && mSession.isOpened()) {
					final String id = mSession.getUserId();
					user = new GraphUser() {
						@Override
						public String getId() {
							return id;
						}
					};
				}
				mCallback.onCompleted(user, new Response());
			}
		});
	}
}
