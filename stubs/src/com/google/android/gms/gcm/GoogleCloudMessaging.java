package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (a device service not rebuilt here). register hands out a
 * registration token that stays the same until unregister; getMessageType reads the intent as
 * the real one does.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

	private static String registrationId;

	public static GoogleCloudMessaging getInstance(Context context) {
		return INSTANCE;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		if (registrationId == null) {
			registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		}
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		registrationId = null;
	}

	/**
	 * The intent's "message_type" extra, or a plain message when it has none.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
