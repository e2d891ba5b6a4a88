/*
 * Drives the Appirater rating prompt through a launched game by writing its "appirater"
 * SharedPreferences directly: the stored version, first-use time and use count decide whether the
 * next resume shows the prompt. prompts() finds shown AlertDialogs by their formatted title. This
 * lets the test count prompts across resumes and check that, after the negative button, no new
 * prompt appears.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drasano.emojipopxmashk.appirater.Appirater;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

	/**
	 * Milliseconds in a day, 86,400,000; the 24L keeps the product in long.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theRatingPromptShowsAfterItsThresholdsAndNotAfterNoThanks() throws Exception {
		// A user of this version who first played three days ago and has used the game 7 times.
		SharedPreferences prefs = app.getSharedPreferences("appirater", Context.MODE_PRIVATE);
		// commit() writes synchronously, so these values are stored before the launch below reads
		// them.
		prefs.edit().putString("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName)
				.putLong("firstUse", firstUse(Appirater.DAYS_UNTIL_PROMPT)).putInt("uses", 7).commit();
		// Launching counts two uses (start and foreground): 9, below the threshold.
		ActivityController<? extends Activity> game = GameRun.launch();
		assertEquals(0, prompts().size());
		// Enough uses (10), but first played only two days ago.
		prefs.edit().putLong("firstUse", firstUse(Appirater.DAYS_UNTIL_PROMPT - 1)).commit();
		game.pause().resume();
		assertEquals(0, prompts().size());

		// Back to the full day threshold; this resume brings the uses to 11, so both thresholds
		// are met.
		prefs.edit().putLong("firstUse", firstUse(Appirater.DAYS_UNTIL_PROMPT)).commit();
		game.pause().resume();
		// get(0) throws if no prompt was shown, which fails the test.
		AlertDialog prompt = prompts().get(0);
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main-looper work queued by the click, so the dismissal has happened before
		// isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());

		game.pause().resume();
		// getShownDialogs keeps dialogs shown earlier, so a count still at 1 means this resume
		// showed no second prompt.
		assertEquals(1, prompts().size());
		assertFalse(prompt.isShowing());
	}

	private static long firstUse(int daysAgo) {
		// The int day count is widened to long before multiplying; daysAgo 3 gives the current
		// time minus 259,200,000 ms.
		return System.currentTimeMillis() - daysAgo * DAY;
	}

	/** The rating prompts shown so far. */
	private List<AlertDialog> prompts() {
		// The prompt's title is the appirater_title string with the app name formatted in, and
		// this is what identifies a rating prompt.
		String title = app.getString(R.string.appirater_title, app.getString(R.string.app_name));
		List<AlertDialog> prompts = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
				prompts.add((AlertDialog) dialog);
			}
		}
		return prompts;
	}
}
