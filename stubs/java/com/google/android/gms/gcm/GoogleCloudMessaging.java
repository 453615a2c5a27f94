// Stand-in for Google Play services' GCM client, GoogleCloudMessaging (a push service, not rebuilt).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;
	private String mRegistrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/** The type a message intent carries in its "message_type" extra; a plain message has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** Gives this instance's registration id, made on first use. */
	public synchronized String register(String... senderIds) throws IOException {
		if (mRegistrationId == null) {
			mRegistrationId = "gcm-" + UUID.randomUUID();
		}
		return mRegistrationId;
	}
}
