// Stand-in for the Sina Weibo SDK's WeiboException (a sign-in service, not rebuilt).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
