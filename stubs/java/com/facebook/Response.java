// Stand-in for the Facebook Android SDK's Graph API Response (a sign-in service, not rebuilt).
package com.facebook;

public class Response {
	Response() {
	}
}
