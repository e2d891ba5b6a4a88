// Stand-in for Google Play services' GoogleCloudMessaging (GCM): registration hands out one id per
// process, and message types are read from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;
	private static String registrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) instance = new GoogleCloudMessaging();
		return instance;
	}

	/** The intent's "message_type" extra, or "gcm" (a plain message) when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}

	/** Blocking, like the real call: made once per process, then the same id for every caller. */
	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			if (registrationId == null) registrationId = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
			return registrationId;
		}
	}
}
