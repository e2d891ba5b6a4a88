/*
 * Robolectric tests of the skip, reveal and remove items and of the free-item offer, each run
 * against a freshly launched game through GameRun. A debug user written before launch sets the
 * starting counts; the tests then tap tiles, slots and item buttons and check the counters, the
 * shared user, dialogs, toasts and the shop intent. The helpers rebuild board state by matching
 * the visible tiles against the current quiz's answer, so the board has to hold a tile for every
 * answer letter.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

	/**
	 * Reveal is stored as starCount, remove as deleteCount and skip as skipCount; the JSON only
	 * takes effect if writeDebug runs before the launch.
	 */
	private static String debugUser(int solved, int lv, int reveal, int remove, int skip) {
		return "{\"user\":{\"solved\":" + solved + ",\"lv\":" + lv + ",\"starCount\":" + reveal
				+ ",\"deleteCount\":" + remove + ",\"skipCount\":" + skip + "}}";
	}

	@Test
	public void skipSolvesTheQuestionAndWithNoneOpensTheShop() throws Exception {
		// One skip and three of each other item, at 0 solved on level 1.
		GameRun.writeDebug(debugUser(0, 1, 3, 3, 1));
		Activity game = GameRun.launch().get();
		View skip = game.findViewById(R.id.skip_question);
		skip.performClick();
		// A skip solves the question outright: the winning dialog appears, solved goes from 0 to 1
		// and the skip counter drops to 0.
		Dialog winning = GameRun.waitForDialogWith(R.id.next_button);
		assertEquals(1, GameRun.user().getSolved());
		assertEquals("0", text(skip));

		// Runs 3 s of main-looper time so that whatever falls due after the win has run before
		// Next is tapped.
		GameRun.idleFor(3000);
		winning.findViewById(R.id.next_button).performClick();
		// With no skips left, the tap opens the shop for "skip" and the question stays unsolved,
		// so solved is still 1.
		skip.performClick();
		assertShop(game, "skip");
		assertEquals(1, GameRun.user().getSolved());
	}

	@Test
	public void revealPutsInARightConfirmedLetterAndOffersFacebookAtOneLeft() throws Exception {
		// No debug file is written here, and one reveal leaves "2" on the counter, so the game
		// starts with three reveals.
		Activity game = GameRun.launch().get();
		String answer = GameRun.currentQuiz(game).getAnswer();
		List<Button> slots = GameRun.slots(game);
		View reveal = game.findViewById(R.id.reveal_character);
		reveal.performClick();
		assertEquals("2", text(reveal));
		int at = 0;
		// Finds the one slot the reveal filled; it throws IndexOutOfBoundsException if no slot was
		// filled.
		while (slots.get(at).getText().length() == 0) {
			at++;
		}
		Button slot = slots.get(at);
		assertEquals(answer.substring(at, at + 1), slot.getText().toString());
		assertEquals(colour(game, R.style.answer_confirmed_text), slot.getCurrentTextColor());
		// Tapping a confirmed letter leaves it in its slot.
		slot.performClick();
		assertEquals(answer.substring(at, at + 1), slot.getText().toString());

		// With one reveal left, the first tap shows the out-of-star dialog instead of revealing.
		// The next tap uses the last reveal, and the tap after that, with none left, opens the
		// shop.
		reveal.performClick();
		assertTrue(((Dialog) GameRun.field(game, "outOfStarScreen")).isShowing());
		reveal.performClick();
		assertEquals("0", text(reveal));
		reveal.performClick();
		assertShop(game, "reveal");
	}

	@Test
	public void removeHidesAFillerAndSaysSoWhenNoneIsLeft() throws Exception {
		// Twenty removes, so the count never runs out before the fillers do.
		GameRun.writeDebug(debugUser(0, 1, 3, 20, 2));
		Activity game = GameRun.launch().get();
		View remove = game.findViewById(R.id.remove_character);
		int fillers = fillers(game).size();
		remove.performClick();
		assertEquals(fillers - 1, fillers(game).size());
		assertEquals("19", text(remove));

		// Together with the first tap this makes one remove per filler, which hides them all.
		for (int i = 1; i < fillers; i++) {
			remove.performClick();
		}
		assertEquals(0, fillers(game).size());
		// A remove with no filler left only shows a toast and isn't charged, so exactly one remove
		// per filler has been used.
		remove.performClick();
		assertEquals(game.getString(R.string.no_more_remove), ShadowToast.getTextOfLatestToast());
		assertEquals(20 - fillers, GameRun.user().getDeleteCount());
	}

	@Test
	public void theFreeItemOfferPlaysAVideoForOneRemove() throws Exception {
		// Level 2 with 10 solved; the offer is expected to show up between 1.9 and 2 s of looper
		// time after launch.
		GameRun.writeDebug(debugUser(10, 2, 3, 3, 2));
		Activity game = GameRun.launch().get();
		View offer = game.findViewById(R.id.free_item_button);
		GameRun.idleFor(1900);
		assertEquals(View.GONE, offer.getVisibility());
		GameRun.idleFor(100);
		assertEquals(View.VISIBLE, offer.getVisibility());

		offer.performClick();
		GameRun.waitForDialogWith(R.id.watch_button).findViewById(R.id.watch_button).performClick();
		// The reward arrives asynchronously, so the test waits for deleteCount to go from 3 to 4.
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameRun.user().getDeleteCount() == 4;
			}
		});
		assertEquals("4", text(game.findViewById(R.id.remove_character)));
		assertEquals(game.getString(R.string.get_free_remove_msg), ShadowToast.getTextOfLatestToast());
	}

	// Rules

	@Test
	public void revealMovesTheLetterItNeedsAndReplacesAWrongOneToWin() throws Exception {
		Activity game = GameRun.launch().get();
		String answer = GameRun.currentQuiz(game).getAnswer();
		List<Button> slots = GameRun.slots(game);
		View reveal = game.findViewById(R.id.reveal_character);
		int confirmed = colour(game, R.style.answer_confirmed_text);
		String filler = null;
		// Keeps the last filler that is not an answer letter; if there is none, filler stays null
		// and the tile tap further down throws.
		for (String letter : fillers(game)) {
			if (answer.indexOf(letter) < 0) {
				filler = letter;
			}
		}
		// Fillers may repeat answer letters: p is a position whose letter has one tile only.
		int p = 0;
		while (fillers(game).contains(answer.substring(p, p + 1))) {
			p++;
		}
		// A second position other than p; the answer must have at least two letters.
		int m = p == 0 ? 1 : 0;
		// Gives one string per char of the answer.
		String[] letters = answer.split("");

		// Slot m holds p's letter, the others theirs, and p stays empty.
		for (int i = 0; i < letters.length; i++) {
			// Example: answer ABCD with p=0 and m=1 taps the filler, A, C and D, which fill slots
			// 0 to 3; tapping slot 0 then takes the filler back out, leaving slot 0 empty and A
			// sitting in slot 1.
			GameRun.tile(game, i == m ? letters[p] : i == p ? filler : letters[i]).performClick();
		}
		slots.get(p).performClick();
		// The reveal moves p's letter from slot m to p, and m frees up.
		reveal.performClick();
		assertEquals("", slots.get(m).getText().toString());
		assertEquals(letters[p], slots.get(p).getText().toString());
		assertEquals(confirmed, slots.get(p).getCurrentTextColor());

		// Every slot filled, one wrong: the reveal puts the right letter there and wins.
		GameRun.tile(game, filler).performClick();
		assertEquals(filler, slots.get(m).getText().toString());
		assertEquals(0, GameRun.user().getSolved());
		reveal.performClick();
		assertEquals(letters[m], slots.get(m).getText().toString());
		assertEquals(confirmed, slots.get(m).getCurrentTextColor());
		// The replaced filler goes back to the board as a visible tile.
		assertNotNull(GameRun.tile(game, filler));
		assertEquals(1, GameRun.user().getSolved());
		assertTrue(GameRun.waitForDialogWith(R.id.next_button).isShowing());
	}

	@Test
	public void removeTakesAFillerOutOfItsSlotWhenTheRestSitInSlots() throws Exception {
		GameRun.writeDebug(debugUser(0, 1, 3, 20, 2));
		Activity game = GameRun.launch().get();
		List<Button> slots = GameRun.slots(game);
		View remove = game.findViewById(R.id.remove_character);
		int fillers = fillers(game).size();
		// Takes fillers minus 2 removes, leaving two fillers on the board.
		for (int i = fillers; i > 2; i--) {
			remove.performClick();
		}
		// Every tile with a filler's letter goes into a slot (a filler may repeat an answer letter).
		List<String> left = fillers(game);
		for (Button tile : GameRun.tiles(game)) {
			if (tile.getVisibility() == View.VISIBLE && left.contains(tile.getText().toString())) {
				tile.performClick();
			}
		}
		List<Button> pool = visibleTiles(game);
		int filled = filledSlots(slots);

		// Now the remove must take a filler out of a slot: one slot fewer is filled and the
		// visible tiles stay the same. In total fillers minus 1 removes have been used.
		remove.performClick();
		assertEquals(filled - 1, filledSlots(slots));
		assertEquals(pool, visibleTiles(game));
		int emptied = 0;
		// Finds the slot the remove emptied, taken as the first empty one.
		while (slots.get(emptied).getText().length() > 0) {
			emptied++;
		}
		assertEquals(20 - (fillers - 1), GameRun.user().getDeleteCount());
		// Its answer position is free: the next letter goes there.
		pool.get(0).performClick();
		assertEquals(pool.get(0).getText().toString(), slots.get(emptied).getText().toString());
	}

	/** Checks the game started the shop for the type, for a result, and returns its intent. */
	static Intent assertShop(Activity game, String type) {
		// Takes the next started-for-result activity from the shadow; if nothing was started, the
		// field access throws.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(type, started.intent.getStringExtra("type"));
		assertEquals(100, started.requestCode);
		return started.intent;
	}

	private static int filledSlots(List<Button> slots) {
		int n = 0;
		for (Button slot : slots) {
			n += slot.getText().length() > 0 ? 1 : 0;
		}
		return n;
	}

	private static List<Button> visibleTiles(Activity game) {
		List<Button> visible = new ArrayList<Button>();
		for (Button tile : GameRun.tiles(game)) {
			if (tile.getVisibility() == View.VISIBLE) {
				visible.add(tile);
			}
		}
		return visible;
	}

	/** The letters of the visible tiles that the answer doesn't need; all the answer's must be there. */
	private static List<String> fillers(Activity game) {
		List<String> letters = new ArrayList<String>();
		for (Button tile : visibleTiles(game)) {
			letters.add(tile.getText().toString());
		}
		String answer = GameRun.currentQuiz(game).getAnswer();
		for (int i = 0; i < answer.length(); i++) {
			assertTrue(letters.remove(answer.substring(i, i + 1)));
		}
		return letters;
	}

	/**
	 * Applies the style to a scratch TextView to learn the colour that the style gives.
	 */
	private static int colour(Activity game, int style) {
		TextView view = new TextView(game);
		view.setTextAppearance(game, style);
		return view.getCurrentTextColor();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
