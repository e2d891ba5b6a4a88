/*
 * Plays one short session and checks that the analytics events it causes reach the server's
 * api/event endpoint, each tagged with the app id and a device id.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drasano.emojipopxmashk.gameserver.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * Runs before and after each test so no state carries over between them.
	 */
	@Before
	@After
	public void reset() {
		GameRun.reset();
	}

	@Test
	public void playingSendsItsEventsToTheServer() throws Exception {
		// No removes, two reveals and one skip, so each tap below hits the case its comment names.
		GameRun.writeDebug("{\"user\":{\"solved\":0,\"lv\":1,\"starCount\":2,\"deleteCount\":0,\"skipCount\":1}}");
		Activity game = GameRun.launch().get();
		// No removes left: the shop. The second-last reveal: offers +3 for connecting Facebook.
		game.findViewById(R.id.remove_character).performClick();
		game.findViewById(R.id.reveal_character).performClick();
		GameRun.waitForDialogWith(R.id.connect_button).findViewById(R.id.connect_button).performClick();
		// A skip spends an item and completes the question.
		game.findViewById(R.id.skip_question).performClick();

		final List<String> expected = Arrays.asList("access", "Visited Purchase", "Consume", "FB Connected", "Completed Question");
		// Polls until all five names have arrived; order and extra events don't matter.
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events().containsAll(expected);
			}
		});
		for (Map<String, String> event : GameServer.requests("api/event")) {
			// Every recorded event, not only the five, must carry the app id and a non-empty
			// gudid.
			assertTrue(event.toString(), event.get("appid").equals(Config.SWAVES_APPID) && !event.get("gudid").isEmpty());
		}
	}

	private static List<String> events() {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> event : GameServer.requests("api/event")) {
			names.add(event.get("event"));
		}
		return names;
	}
}
