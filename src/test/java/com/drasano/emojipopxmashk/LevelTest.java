/*
 * Checks the level formula, the rewards of a level-up and the order in which questions are drawn,
 * by calling GameActivity's private methods through reflection. Each test sets solved on the
 * shared user and then calls currentLevel, checkLevelup, levelup or reset. The order helper maps
 * each solved count in a range to the question reset draws.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.drasano.emojipopxmashk.db.Quiz;
import com.drasano.emojipopxmashk.db.QuizDataHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Levels, level-ups and the order drawQuestion picks questions in. */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

	/**
	 * Works only for methods that take no parameters, and looks them up on GameActivity itself.
	 */
	private static Object call(Activity game, String name) throws Exception {
		Method method = GameActivity.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(game);
	}

	private static Activity launchAt(int solved, int lv) throws Exception {
		GameRun.writeDebug("{\"user\":{\"solved\":" + solved + ",\"lv\":" + lv
				+ ",\"starCount\":3,\"deleteCount\":3,\"skipCount\":2}}");
		return GameRun.launch().get();
	}

	@Test
	public void levelsFollowTheSolvedThresholdsAndLevelUpOnTheirFirstSolve() throws Exception {
		Activity game = GameRun.launch().get();
		// solved, level, first solve of the level
		int[][] cases = {{9, 1, 0}, {10, 2, 1}, {24, 2, 0}, {25, 3, 1}, {45, 4, 1}, {75, 5, 1},
				{110, 6, 1}, {149, 6, 0}, {150, 7, 1}, {189, 7, 0}, {190, 8, 1}, {230, 9, 1}};
		for (int[] c : cases) {
			GameRun.user().setSolved(c[0]);
			assertEquals("level at " + c[0], c[1], call(game, "currentLevel"));
			assertEquals("level-up at " + c[0], c[2] == 1, call(game, "checkLevelup"));
		}
	}

	@Test
	public void levelThreeGivesARevealAndLaterLevelsOneOfEach() throws Exception {
		Activity game = launchAt(25, 2);
		Method levelup = GameActivity.class.getDeclaredMethod("levelup", DialogInterface.OnDismissListener.class);
		levelup.setAccessible(true);

		// Launched at 25 solved on level 2, the level-up to 3 raises reveals from 3 to 4, leaves
		// removes at 3 and hides the remove gift image.
		levelup.invoke(game, (Object) null);
		assertEquals(4, GameRun.user().getStarCount());
		assertEquals(3, GameRun.user().getDeleteCount());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.deletegift_image).getVisibility());

		// At 45 the level-up to 4 adds one reveal and one remove, and the dialog shows the remove
		// gift.
		GameRun.user().setSolved(45);
		levelup.invoke(game, (Object) null);
		assertEquals(5, GameRun.user().getStarCount());
		assertEquals(4, GameRun.user().getDeleteCount());
		assertEquals(4, GameRun.user().getLv());
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.deletegift_image).getVisibility());
	}

	private static List<String> order(Activity game, int from, int to) throws Exception {
		List<String> qids = new ArrayList<String>();
		for (int solved = from; solved < to; solved++) {
			GameRun.user().setSolved(solved);
			// reset draws the question for the solved count that was just set, and the board's
			// currentQuiz shows which one it drew.
			call(game, "reset");
			qids.add(GameRun.currentQuiz(game).getQid());
		}
		return qids;
	}

	@Test
	public void fromLevelSixEachLevelsQuestionsComeOnceInTheOrderOfTheUsersKeyHash() throws Exception {
		Activity game = launchAt(110, 6);
		QuizDataHandler quizzes = new QuizDataHandler(game);

		// Solved 110 to 149 covers level 6 and draws 40 distinct level-6 questions, in an order
		// that differs from the stored order.
		List<String> level6 = order(game, 110, 150);
		assertEquals(40, new HashSet<String>(level6).size());
		for (String qid : level6) {
			assertEquals(6, quizzes.findQuizByQid(qid).getLevel());
		}
		List<String> stored = new ArrayList<String>();
		for (Quiz quiz : quizzes.findAllNewQuiz(6)) {
			stored.add(quiz.getQid());
		}
		assertNotEquals(stored, level6);
		// Drawing the same range again repeats the order; changing keyHash, kept in 0 to 9 by the
		// modulo, changes it.
		assertEquals(level6.subList(0, 10), order(game, 110, 120));

		GameRun.user().setKeyHash((GameRun.user().getKeyHash() + 1) % 10);
		assertNotEquals(level6.subList(0, 10), order(game, 110, 120));

		// Level 7 starts at 150 solved: its six bundled and four server questions.
		List<String> level7 = order(game, 150, 160);
		assertEquals(10, new HashSet<String>(level7).size());
		for (String qid : level7) {
			assertEquals(7, quizzes.findQuizByQid(qid).getLevel());
		}
	}

	@Test
	public void aLevelWithFewerQuestionsThanItsSolvesEndsTheGame() throws Exception {
		// At 149 solved the 40th level-6 question is due, so deleting one leaves none to draw.
		// currentQuiz becomes null and the dialog with the go button appears.
		Activity game = launchAt(149, 6);
		QuizDataHandler quizzes = new QuizDataHandler(game);
		quizzes.deleteQuiz(quizzes.findAllNewQuiz(6).get(0));

		call(game, "reset");
		assertNull(GameRun.currentQuiz(game));
		GameRun.waitForDialogWith(R.id.go_button);
	}
}
