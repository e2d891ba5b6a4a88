/*
 * Drives the letter board of the game screen. Tiles fill answer slots left to right, a slot gives
 * its tile back when tapped, and a full answer is judged. A second test checks that spaces in a
 * quiz's display pattern don't change its slot count.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drasano.emojipopxmashk.db.Quiz;
import com.drasano.emojipopxmashk.db.QuizDataHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	@Test
	public void tilesFillSlotsInOrderAndAFullAnswerIsJudged() throws Exception {
		Activity game = GameRun.launch().get();
		String answer = GameRun.currentQuiz(game).getAnswer();
		List<Button> slots = GameRun.slots(game);

		// Two letters go to the first two slots; tapping the first slot gives its tile back.
		Button first = GameRun.tile(game, answer.substring(0, 1));
		first.performClick();
		GameRun.tile(game, answer.substring(1, 2)).performClick();
		assertEquals(answer.substring(0, 2), slots.get(0).getText().toString() + slots.get(1).getText());
		// A placed tile stays hidden until its slot is emptied.
		assertEquals(View.INVISIBLE, first.getVisibility());
		slots.get(0).performClick();
		assertEquals("", slots.get(0).getText().toString());
		assertEquals(View.VISIBLE, first.getVisibility());

		// The gap is filled first; a wrong full answer turns the slots red and is not a win.
		String wrong = null;
		// Picks a tile whose letter is not in the answer; if there are several, the last one is
		// kept.
		for (Button tile : GameRun.tiles(game)) {
			if (answer.indexOf(tile.getText().toString()) < 0) {
				wrong = tile.getText().toString();
			}
		}
		GameRun.tile(game, wrong).performClick();
		// The emptied first slot is filled before the next empty one.
		assertEquals(wrong, slots.get(0).getText().toString());
		for (int i = 2; i < answer.length(); i++) {
			GameRun.tile(game, answer.substring(i, i + 1)).performClick();
		}
		// Reads the wrong-answer colour from its style rather than hardcoding it.
		TextView wrongStyle = new TextView(game);
		wrongStyle.setTextAppearance(game, R.style.answer_space_wrong_text);
		int wrongColour = wrongStyle.getCurrentTextColor();
		assertEquals(wrongColour, slots.get(1).getCurrentTextColor());
		// A wrong full answer leaves the solved count at 0.
		assertEquals(0, GameRun.user().getSolved());

		// Taking the wrong letter out and putting the right one in wins.
		slots.get(0).performClick();
		assertNotEquals(wrongColour, slots.get(1).getCurrentTextColor());
		// The last gap now completes the right answer, so solved becomes 1 and a dialog opens.
		GameRun.tile(game, answer.substring(0, 1)).performClick();
		assertEquals(1, GameRun.user().getSolved());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDisplayWithALeadingAndADoubledSpaceKeepsItsSlotsOnBoardAndWinningScreen() throws Exception {
		ActivityController<? extends Activity> first = GameRun.launch();
		QuizDataHandler quizzes = new QuizDataHandler(RuntimeEnvironment.getApplication());
		Quiz quiz = quizzes.findQuizByQid("q001");
		// A leading space, then a doubled space between two {2} groups; the slot count below
		// expects 4, two per group.
		quiz.setDisplay(" {2}  {2}");
		quizzes.updateQuiz(quiz);

		// Relaunched so the screen reads the edited row.
		Activity game = LaunchTest.relaunch(first).get();
		assertEquals(4, GameRun.slots(game).size());
		GameRun.tapAnswer(game);
		assertTrue(GameRun.waitForDialogWith(R.id.next_button).isShowing());
	}
}
