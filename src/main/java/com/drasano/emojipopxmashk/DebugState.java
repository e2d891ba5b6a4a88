package com.drasano.emojipopxmashk;

import android.content.Context;
import android.util.Log;

import com.drasano.emojipopxmashk.db.User;
import com.drasano.emojipopxmashk.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide debug settings, read by initState from debug.json in the app's external files
 * folder, for example {"debug":true,"version":3,"user":{"solved":9,"lv":1,"starCount":5,
 * "deleteCount":5,"skipCount":5}}. Without the file: not debug, version 0 and no user.
 */
public class DebugState {

	private static DebugState sharedState = null;

	private boolean debug;
	private long version;
	private User debugUser;

	public static synchronized DebugState sharedState() {
		if (sharedState == null) {
			sharedState = new DebugState();
		}
		return sharedState;
	}

	private DebugState() {
	}

	public void initState(Context context) {
		debug = false;
		version = 0;
		debugUser = null;

		File dir = context.getExternalFilesDir(null);
		File file = new File(dir, "debug.json");
		if (dir == null || !file.exists()) {
			return;
		}

		try {
			FileInputStream fis = new FileInputStream(file);
			JSONObject jObj = new JSONObject(Tools.convertStreamToString(fis));
			fis.close();

			debug = jObj.optBoolean("debug", false);
			version = jObj.optLong("version", 0);

			// The user's progress and item counters, which UserState applies over the stored ones.
			JSONObject jUser = jObj.optJSONObject("user");
			if (jUser != null) {
				User user = new User();
				user.setSolved(jUser.getLong("solved"));
				user.setLv(jUser.getLong("lv"));
				user.setStarCount(jUser.getLong("starCount"));
				user.setDeleteCount(jUser.getLong("deleteCount"));
				user.setSkipCount(jUser.getLong("skipCount"));
				debugUser = user;
			}
		} catch (IOException e) {
			Log.e(DebugState.class.getSimpleName(), "debug.json can't be read", e);
		} catch (JSONException e) {
			Log.e(DebugState.class.getSimpleName(), "debug.json is not valid", e);
		}
	}

	public boolean isDebug() {
		return debug;
	}

	public long getVersion() {
		return version;
	}

	/**
	 * The debug user, or null when debug.json gives none.
	 */
	public User getDebugUser() {
		return debugUser;
	}
}
