/*
 * Plays wins in the launched game with GameRun.tapAnswer and checks what follows. It covers the
 * stored solved count and done flag, the winning dialog and its hidden next button, and an
 * interstitial on some wins. It also covers the level-up dialog with its gift and the finished
 * screen when no question is left. debugUser builds the user JSON that GameRun.writeDebug seeds: a
 * given solved count and level, with three stars, three removes and two skips.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drasano.emojipopxmashk.db.QuizDataHandler;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WinTest {

	private static String debugUser(int solved, int lv) {
		return "{\"user\":{\"solved\":" + solved + ",\"lv\":" + lv
				+ ",\"starCount\":3,\"deleteCount\":3,\"skipCount\":2}}";
	}

	@Test
	public void aWinIsCountedShownAndNextMovesOn() throws Exception {
		// No debug user is written, and the first question is q001.
		Activity game = GameRun.launch().get();
		GameRun.tapAnswer(game);

		assertEquals(1, GameRun.user().getSolved());
		assertEquals(1, new QuizDataHandler(game).findQuizByQid("q001").getDone());
		Dialog winning = ShadowDialog.getLatestDialog();
		assertTrue(winning.isShowing());
		// The winning dialog's first answer line spells the solved answer out of its tile buttons.
		assertEquals("聖誕老人", text(winning.findViewById(R.id.answer_space_line1)));

		Button next = (Button) winning.findViewById(R.id.next_button);
		// The next button starts invisible; 3000 ms on the looper clock pass before it is tapped.
		assertEquals(View.INVISIBLE, next.getVisibility());
		GameRun.idleFor(3000);
		next.performClick();
		assertFalse(winning.isShowing());
		assertEquals("q002", GameRun.currentQuiz(game).getQid());
		assertEquals("1", ((TextView) game.findViewById(R.id.solved_text_view)).getText().toString());
	}

	@Test
	public void anInterstitialComesBeforeTheWinningScreenOnItsWins() throws Exception {
		// Seven already solved, so this win is the eighth, one on which the interstitial shows.
		GameRun.writeDebug(debugUser(7, 1));
		Activity game = GameRun.launch().get();
		final View layout = game.findViewById(R.id.activity_layout);
		GameRun.tapAnswer(game);
		// The ad hides the board; it closes at once here, and the winning screen follows.
		assertEquals(View.GONE, layout.getVisibility());
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return layout.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(GameRun.waitForDialogWith(R.id.next_button).isShowing());
	}

	@Test
	public void theFinishedScreenShowsWhenNoQuestionIsLeft() throws Exception {
		// 160 solved at level 7 leaves no question, so the finished screen appears without a tap.
		GameRun.writeDebug(debugUser(160, 7));
		GameRun.launch();
		Dialog finished = GameRun.waitForDialogWith(R.id.xsell_name);
		// The name comes from the server's finish cross-sell data.
		assertEquals("雪人填字", ((TextView) finished.findViewById(R.id.xsell_name)).getText().toString());
	}

	@Test
	public void reachingALevelGivesItsGiftsAndShowsTheLevelUpScreen() throws Exception {
		// Nine solved, so this win makes ten and reaches level 2.
		GameRun.writeDebug(debugUser(9, 1));
		Activity game = GameRun.launch().get();
		GameRun.tapAnswer(game);
		Dialog winning = ShadowDialog.getLatestDialog();
		GameRun.idleFor(3000);
		winning.findViewById(R.id.next_button).performClick();

		Dialog levelup = ShadowDialog.getLatestDialog();
		assertEquals("2", ((TextView) levelup.findViewById(R.id.levelup_text)).getText().toString());
		// Level 2's gift is a remove, taking the count from 3 to 4, and no star.
		assertEquals(View.VISIBLE, levelup.findViewById(R.id.deletegift_image).getVisibility());
		assertEquals(View.GONE, levelup.findViewById(R.id.stargift_image).getVisibility());
		assertEquals(2, GameRun.user().getLv());
		assertEquals(4, GameRun.user().getDeleteCount());
		// The level-up dialog closes by itself once 3000 ms pass.
		GameRun.idleFor(3000);
		assertFalse(levelup.isShowing());
	}

	private static String text(ViewGroup line) {
		// Joins the text of Button children only and skips other views, so the four answer tiles
		// give "聖誕老人".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.getChildCount(); i++) {
			if (line.getChildAt(i) instanceof Button) {
				sb.append(((Button) line.getChildAt(i)).getText());
			}
		}
		return sb.toString();
	}
}
