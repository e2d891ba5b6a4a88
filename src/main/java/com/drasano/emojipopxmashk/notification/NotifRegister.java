package com.drasano.emojipopxmashk.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.drasano.emojipopxmashk.Config;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Registers the device for push messages and tells the game server its registration id. The id
 * the server accepted is kept, so an unchanged id is sent only once.
 */
public class NotifRegister {

	private static final String PREFS_NAME = NotifRegister.class.getSimpleName();
	private static final String PROPERTY_REG_ID = "registrationId";

	private static NotifRegister sharedAPI = null;

	public static synchronized NotifRegister sharedAPI() {
		if (sharedAPI == null) {
			sharedAPI = new NotifRegister();
		}
		return sharedAPI;
	}

	private NotifRegister() {
	}

	/**
	 * Runs on a worker thread, because both the registration and the request block.
	 */
	public void register(Context context, final String appid) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(appContext).register(Config.GCM_SENDER_ID);
					SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					if (regId.equals(prefs.getString(PROPERTY_REG_ID, ""))) {
						return;
					}

					String deviceId = Settings.Secure.getString(appContext.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					String url = String.format("%s://%s/%s?appid=%s&deviceid=%s&regid=%s",
							Config.PROTOCOL, Config.ENDPOINT, Config.PUSH_REGISTER_EP, appid, deviceId, regId);
					HttpClient httpclient = new DefaultHttpClient();
					String result = httpclient.execute(new HttpGet(url), new BasicResponseHandler());

					if (new JSONObject(result).getInt("status") == 1) {
						prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
					}
				} catch (Exception e) {
					// Not kept, so the next launch tries again.
					Log.e(NotifRegister.class.getSimpleName(), "registration failed", e);
				}
			}
		}).start();
	}
}
