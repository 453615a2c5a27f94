// Stand-in for the Sina Weibo SDK's SsoHandler (a sign-in service, not rebuilt).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

/**
 * Signs in without asking anyone: authorize hands the listener, on the main thread, a fresh
 * access token for this install's account. The token names the account, as the real service lets a
 * server look a token's account up.
 */
public class SsoHandler {

	private final Context mContext;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		mContext = activity.getApplicationContext();
	}

	public void authorize(final WeiboAuthListener listener) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.sina.weibo.sdk", Context.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null) {
			uid = "" + (1000000000L + new Random().nextInt(Integer.MAX_VALUE));
			prefs.edit().putString("uid", uid).commit();
		}
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", "wb-" + uid + "-" + UUID.randomUUID());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * authorize starts no activity, so there is no result to take.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
