// Stand-in for the Facebook SDK's AppEventsLogger: app activation is not logged anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
	}
}
