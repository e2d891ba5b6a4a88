/*
 * Checks the ask-for-help share to Twitter against the local GameServer. Tapping xbutton1 records
 * a shorten request for the current question, then opens Twitter's web intent carrying the help
 * text and the short link. Once a Twitter activity that accepts text/plain ACTION_SEND is
 * registered with the shadow package manager, the same tap sends that text to the app instead.
 * nextStarted polls with GameRun.waitFor until the game has started an activity and returns that
 * intent.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.drasano.emojipopxmashk.gameserver.GameServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void askingOnTwitterSendsTheHelpTextWithAShortLink() throws Exception {
		// Clears the recorded requests, so the first shorten request read below is this test's.
		GameServer.clear();
		GameRun.offline();
		Activity game = GameRun.launch().get();
		// The expected text is the ask_help string followed by the /s/ prefix GameServer gives
		// short links; its numeric code is left open.
		String help = game.getString(R.string.ask_help) + " http://localhost:18080/s/";

		// Without a Twitter app, the web intent carries the text.
		game.findViewById(R.id.xbutton1).performClick();
		Intent web = nextStarted(game);
		assertTrue(web.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
		assertTrue(web.getData().getQueryParameter("text").startsWith(help));
		// The long URL the app asked to shorten; ending in qid=q001 ties it to the first question.
		String link = GameServer.requests("shorten").get(0).get("url");
		assertTrue(link, link.endsWith("qid=q001"));

		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		ShadowPackageManager packages = shadowOf(game.getPackageManager());
		// Registers the Twitter activity with a default-category ACTION_SEND filter for
		// text/plain, so intent resolution now finds an app to send to.
		packages.addActivityIfNotPresent(twitter);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		packages.addIntentFilterForActivity(twitter, send);

		game.findViewById(R.id.xbutton1).performClick();
		Intent app = nextStarted(game);
		assertEquals("com.twitter.android", app.getPackage());
		assertEquals(Intent.ACTION_SEND, app.getAction());
		// The app gets exactly the text the web intent carried.
		assertEquals(web.getData().getQueryParameter("text"), app.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static Intent nextStarted(final Activity game) throws Exception {
		// A one-element array carries the intent out of the anonymous Callable, which can only
		// capture final locals.
		final Intent[] started = new Intent[1];
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each call yields a
				// newer start or null.
				started[0] = shadowOf(game).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}
}
