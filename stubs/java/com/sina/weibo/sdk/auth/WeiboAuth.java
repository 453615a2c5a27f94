// Stand-in for the Sina Weibo SDK's WeiboAuth (a sign-in service, not rebuilt).
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app's sign-in settings; the stand-in's sign-in needs none of them. */
public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
