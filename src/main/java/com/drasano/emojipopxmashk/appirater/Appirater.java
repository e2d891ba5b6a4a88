/*
 * Keeps its counters in a private preferences file and decides, on each counted use or event,
 * whether to ask for a rating. The three public entry points all go through count. It resets the
 * file when the app's version name has changed, bumps one counter, and then, if the caller allows
 * it, checks the conditions and shows the dialog. The dialog's three buttons write the state that
 * later checks read: rated, declined, or a time before which no prompt shows.
 */
package com.drasano.emojipopxmashk.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.drasano.emojipopxmashk.R;

/**
 * Asks the user to rate the app. Uses and significant events are counted per app version; the
 * prompt shows once DAYS_UNTIL_PROMPT days have passed since the first use and either count has
 * reached its threshold, unless this version was rated or declined or a reminder wait is running.
 */
public class Appirater {

	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int USES_UNTIL_PROMPT = 10;
	public static final int EVENTS_UNTIL_PROMPT = 3;
	public static final int DAYS_BEFORE_REMINDING = 1;

	/**
	 * Milliseconds in a day, 86,400,000. Being long, it makes DAYS_UNTIL_PROMPT * ONE_DAY long
	 * arithmetic, so three days is 259,200,000.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private static final String PREFS_NAME = "appirater";
	private static final String PREF_VERSION = "version";
	private static final String PREF_FIRST_USE = "firstUse";
	private static final String PREF_USES = "uses";
	private static final String PREF_EVENTS = "events";
	private static final String PREF_RATED = "rated";
	private static final String PREF_DECLINED = "declined";
	private static final String PREF_REMIND_AT = "remindAt";

	private final Activity activity;
	private final SharedPreferences prefs;
	/**
	 * Held so that a second prompt is not stacked over one already showing.
	 */
	private AlertDialog dialog;

	public Appirater(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void appLaunched(boolean canPromptForRating) {
		count(PREF_USES, canPromptForRating);
	}

	/**
	 * Counts a use just as appLaunched does.
	 */
	public void appEnteredForeground(boolean canPromptForRating) {
		count(PREF_USES, canPromptForRating);
	}

	public void userDidSignificantEvent(boolean canPromptForRating) {
		count(PREF_EVENTS, canPromptForRating);
	}

	private void count(String counter, boolean canPromptForRating) {
		long now = System.currentTimeMillis();
		String version = appVersion();
		// A new version starts counting afresh.
		if (!version.equals(prefs.getString(PREF_VERSION, null))) {
			// clear() also drops the old version's rated, declined and remind time, so each
			// version may ask again, and the three-day wait restarts from now.
			prefs.edit().clear().putString(PREF_VERSION, version).putLong(PREF_FIRST_USE, now).commit();
		}
		// Bumped after the reset, so the new version's first call stores 1.
		prefs.edit().putInt(counter, prefs.getInt(counter, 0) + 1).commit();

		// With canPromptForRating false the count is still kept; only the dialog is held back.
		if (canPromptForRating && ratingConditionsHaveBeenMet(now)) {
			showRatingDialog();
		}
	}

	private boolean ratingConditionsHaveBeenMet(long now) {
		if (prefs.getBoolean(PREF_RATED, false) || prefs.getBoolean(PREF_DECLINED, false)) {
			return false;
		}
		if (now < prefs.getLong(PREF_REMIND_AT, 0)) {
			return false;
		}
		// A missing first use defaults to now, giving zero elapsed. With a first use at t, a
		// prompt is possible from t + 259,200,000.
		if (now - prefs.getLong(PREF_FIRST_USE, now) < DAYS_UNTIL_PROMPT * ONE_DAY) {
			return false;
		}
		return prefs.getInt(PREF_USES, 0) >= USES_UNTIL_PROMPT
				|| prefs.getInt(PREF_EVENTS, 0) >= EVENTS_UNTIL_PROMPT;
	}

	private void showRatingDialog() {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		String appName = activity.getString(R.string.app_name);
		dialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.appirater_title, appName))
				.setMessage(activity.getString(R.string.appirater_message, appName))
				.setPositiveButton(activity.getString(R.string.appirater_rate, appName),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								prefs.edit().putBoolean(PREF_RATED, true).commit();
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + activity.getPackageName())));
							}
						})
				.setNeutralButton(R.string.appirater_rate_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Sets the wait to one day from the click. After that, the next counted
						// call prompts again if the other conditions still hold.
						prefs.edit().putLong(PREF_REMIND_AT,
								System.currentTimeMillis() + DAYS_BEFORE_REMINDING * ONE_DAY).commit();
					}
				})
				.setNegativeButton(R.string.appirater_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						prefs.edit().putBoolean(PREF_DECLINED, true).commit();
					}
				})
				.create();
		dialog.show();
	}

	private String appVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any lookup failure gives "", which then serves as the version key.
			return "";
		}
	}
}
