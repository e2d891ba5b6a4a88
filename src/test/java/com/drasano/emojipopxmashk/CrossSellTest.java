/*
 * Checks the game screen's cross-sell features against the server's offers. It covers the launch
 * prompt, the two offer buttons and their saved copy for offline use, and the four-hour window
 * within which the prompt is not asked for again.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.drasano.emojipopxmashk.gameserver.GameServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrossSellTest {

	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	@Test
	public void buttonsAndPromptTakeTheServersOffers() throws Exception {
		// Clears recorded requests, so the count checked at the end covers only this test.
		GameServer.clear();
		// Together with after, brackets the moment the prompt window is set.
		long before = System.currentTimeMillis();
		Activity game = GameRun.launch().get();
		AlertDialog prompt = waitForPrompt();
		long after = System.currentTimeMillis();
		assertEquals(String.format(game.getString(R.string.enjoy_download), "雪花問答"), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The first two offers with status 1 take the buttons.
		waitForImage(game, R.id.xbutton1, Color.rgb(198, 40, 40));
		waitForImage(game, R.id.xbutton2, Color.rgb(46, 125, 50));
		game.findViewById(R.id.xbutton1).performClick();
		assertTrue(shadowOf(game).getNextStartedActivity().toUri(0).contains("com.drasano.snowquiz"));

		// Offline, the next launch shows the saved offer.
		GameRun.offline();
		game = GameRun.launch().get();
		waitForImage(game, R.id.xbutton1, Color.rgb(198, 40, 40));
		game.findViewById(R.id.xbutton1).performClick();
		assertTrue(shadowOf(game).getNextStartedActivity().toUri(0).contains("com.drasano.snowquiz"));

		// The prompt was asked for once: its window ends four hours after it was; once over, a launch asks again.
		SharedPreferences prefs = game.getSharedPreferences("GameActivity", Context.MODE_PRIVATE);
		long end = prefs.getLong("XSELL_PROMPT_EXPIRY", 0);
		// With before at T, the end must lie between T + 14,400,000 and after + 14,400,000.
		assertTrue(end >= before + 4 * HOUR && end <= after + 4 * HOUR);
		// One millisecond in the past, so the window counts as over.
		prefs.edit().putLong("XSELL_PROMPT_EXPIRY", System.currentTimeMillis() - 1).commit();
		GameRun.launch();
		waitForPrompt();
		// Two requests, from the first launch and this one; the launch in between did not ask.
		assertEquals(2, GameServer.requests("xsell/prompt").size());
	}

	private static AlertDialog waitForPrompt() throws Exception {
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Polls until the button holds a bitmap whose centre pixel has colour; any other drawable
	 * counts as not loaded yet.
	 */
	private static void waitForImage(Activity game, int id, final int colour) throws Exception {
		final ImageButton button = (ImageButton) game.findViewById(id);
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable image = button.getDrawable();
				if (!(image instanceof BitmapDrawable)) {
					return false;
				}
				Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
				return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == colour;
			}
		});
	}
}
