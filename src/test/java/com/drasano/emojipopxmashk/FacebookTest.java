/*
 * Covers the Facebook side of the game screen. It tests the offers to connect when an item count
 * runs low or an even level is reached, and the reward each pays. It also tests the posts to the
 * server's feed endpoint for asking friends and for challenging them after a win. Each test starts
 * from a fresh run through reset, and connect, feed and waitForToast poll the shown UI and the
 * recorded requests.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.emojipopxmashk.gameserver.GameServer;
import com.facebook.Session;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Before
	@After
	public void reset() {
		GameRun.reset();
	}

	@Test
	public void theConnectOfferPaysItsRewardOnce() throws Exception {
		Activity game = GameRun.launch().get();
		game.findViewById(R.id.reveal_character).performClick();
		game.findViewById(R.id.reveal_character).performClick();
		// Two reveals leave one, which brings the offer; its reward of three makes the four
		// checked below.
		connect(GameRun.waitForDialogWith(R.id.connect_button));
		assertTrue(Session.getActiveSession().isOpened());
		// Connecting asks for exactly these permissions, in this order.
		assertEquals(Arrays.asList("public_profile", "email", "publish_actions"), Session.getActiveSession().getPermissions());
		assertEquals(4, GameRun.user().getStarCount());
		assertEquals("4", ((TextView) game.findViewById(R.id.reveal_character)).getText().toString());

		// Logged out, on a later launch, reaching 1 reveal again brings no offer.
		Session.getActiveSession().close();
		// Two reveals again, so one tap reaches one left.
		GameRun.writeDebug("{\"user\":{\"solved\":0,\"lv\":1,\"starCount\":2,\"deleteCount\":3,\"skipCount\":2}}");
		game = GameRun.launch().get();
		game.findViewById(R.id.reveal_character).performClick();
		// Lets queued work run, so an offer that would show has had its chance.
		GameRun.idleFor(0);
		assertEquals(1, GameRun.user().getStarCount());
		assertFalse(offerShown());
	}

	@Test
	public void askingAndChallengingPostThroughTheFeed() throws Exception {
		GameRun.offline();
		final Activity game = GameRun.launch().get();

		game.findViewById(R.id.xbutton2).performClick();
		waitForToast(R.string.asked_fd);
		Map<String, String> ask = feed("askfrd");
		// The ask post names the current question and carries the session's user id and token.
		assertEquals("q001", ask.get("qid"));
		assertTrue(ask.get("uid").length() > 0 && ask.get("token").length() > 0);

		GameRun.tapAnswer(game);
		Dialog winning = GameRun.waitForDialogWith(R.id.challenge_friend_button);
		winning.findViewById(R.id.challenge_friend_button).performClick();
		waitForToast(R.string.challenged_fd);
		Map<String, String> share = feed("winshare");
		assertEquals("q001", share.get("qid"));
		assertEquals(ask.get("uid"), share.get("uid"));
		assertFalse(winning.isShowing());
		// Challenging closes the winning dialog and moves on to the next question.
		assertEquals("q002", GameRun.currentQuiz(game).getQid());

		// When the feed refuses posts, asking ends in the please_login toast.
		GameServer.setFeedRefused(true);
		game.findViewById(R.id.xbutton2).performClick();
		waitForToast(R.string.please_login);
	}

	// The rules the connect offers rest on.
	@Test
	public void theRemoveOfferPaysThreeRemoves() throws Exception {
		Activity game = GameRun.launch().get();
		game.findViewById(R.id.remove_character).performClick();
		game.findViewById(R.id.remove_character).performClick();
		connect(GameRun.waitForDialogWith(R.id.connect_button));
		// From one remove left, the offer's three make four; reveals stay at three.
		assertEquals(4, GameRun.user().getDeleteCount());
		assertEquals(3, GameRun.user().getStarCount());
	}

	@Test
	public void anEvenLevelOffersTwoOfEachForConnecting() throws Exception {
		connect(evenLevelOffer());
		// The offer adds two reveals and two removes; the removes show one more on top of that.
		assertEquals(3 + 2, GameRun.user().getStarCount());
		assertEquals(3 + 1 + 2, GameRun.user().getDeleteCount());
	}

	@Test
	public void declinedEmailIsAskedForOnceAndTheEvenLevelOfferStillPays() throws Exception {
		Session.setDeclinedPermissions("email");
		Dialog offer = evenLevelOffer();
		offer.findViewById(R.id.connect_button).performClick();
		// Task by task: a request asked again after each refusal would never let the looper idle.
		for (int i = 0; i < 50 && offer.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertFalse(offer.isShowing());
		// Email is left out of the granted list, yet the offer's two reveals are still paid.
		assertEquals(Arrays.asList("public_profile", "publish_actions"), Session.getActiveSession().getPermissions());
		assertEquals(3 + 2, GameRun.user().getStarCount());
	}

	/** Solves the level's last question and waits for the connect offer that level 2 brings. */
	private static Dialog evenLevelOffer() throws Exception {
		// Nine solved with three of each item, so the sums in the callers start from three.
		GameRun.writeDebug("{\"user\":{\"solved\":9,\"lv\":1,\"starCount\":3,\"deleteCount\":3,\"skipCount\":2}}");
		Activity game = GameRun.launch().get();
		GameRun.tapAnswer(game);
		// Waits out delayed work before the next button and the offer appear.
		GameRun.idleFor(3000);
		GameRun.waitForDialogWith(R.id.next_button).findViewById(R.id.next_button).performClick();
		GameRun.idleFor(3000);
		return GameRun.waitForDialogWith(R.id.connect_button);
	}

	@Test
	public void aSessionOpenedElsewhereStopsTheOfferAndShowsInTheMenu() throws Exception {
		GameRun.offline();
		Activity game = GameRun.launch().get();
		// Asking friends logs in.
		game.findViewById(R.id.xbutton2).performClick();
		waitForToast(R.string.asked_fd);
		game.findViewById(R.id.reveal_character).performClick();
		game.findViewById(R.id.reveal_character).performClick();
		GameRun.idleFor(0);
		// The two reveals still leave one, but the session already open means no offer.
		assertEquals(1, GameRun.user().getStarCount());
		assertFalse(offerShown());

		game.findViewById(R.id.sound_button).performClick();
		// The menu's sixth row then reads logout.
		assertEquals(game.getString(R.string.logout), SideMenuTest.labels((ListView) game.findViewById(R.id.menuListView)).get(5));
	}

	/**
	 * Taps connect and waits until the offer closes; callers check counts only after that.
	 */
	private static void connect(final Dialog offer) throws Exception {
		offer.findViewById(R.id.connect_button).performClick();
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !offer.isShowing();
			}
		});
	}

	/**
	 * True if any shown dialog is still open and contains a connect button.
	 */
	private static boolean offerShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.connect_button) != null) {
				return true;
			}
		}
		return false;
	}

	private static void waitForToast(int id) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(id);
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Returns the first feed post of this type, or fails with the full post list when none
	 * matches.
	 */
	private static Map<String, String> feed(String type) {
		List<Map<String, String>> posts = GameServer.requests("fb/feed");
		for (Map<String, String> post : posts) {
			if (type.equals(post.get("type"))) {
				return post;
			}
		}
		throw new AssertionError(type + " not posted: " + posts);
	}
}
