/*
 * Launch tests covering the first board, the import of server questions, the debug endpoint, the
 * offline fallback and the upgrade of an old database. GameServer is cleared before each test, so
 * the requests it records come from that test alone. The files and database written during one
 * launch are expected to be found by the next one.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import com.drasano.emojipopxmashk.db.QuizDataHandler;
import com.drasano.emojipopxmashk.db.User;
import com.drasano.emojipopxmashk.db.UserDataHandler;
import com.drasano.emojipopxmashk.gameserver.GameServer;
import com.drasano.emojipopxmashk.utils.Tools;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearServer() {
		GameServer.clear();
	}

	@Test
	public void theLauncherActivityShowsTheBoardOfTheFirstBundledQuestion() throws Exception {
		Activity game = GameRun.launch().get();

		// The bundled first question's display is "{2} {2}", and each of its four answer
		// characters has to have a tile among the 21.
		assertEquals("q001", GameRun.currentQuiz(game).getQid());
		// "{2} {2}": two slots, a gap, two slots.
		assertEquals(4, GameRun.slots(game).size());
		List<Button> tiles = GameRun.tiles(game);
		assertEquals(21, tiles.size());
		for (char c : "聖誕老人".toCharArray()) {
			assertTrue("tile " + c, GameRun.tile(game, String.valueOf(c)) != null);
		}
	}

	@Test
	public void serverQuestionsAreMergedAndASecondLaunchKeepsDataAndProgress() throws Exception {
		ActivityController<? extends Activity> first = GameRun.launch();
		QuizDataHandler quizzes = new QuizDataHandler(app);
		// The server adds q157 to q160, changes q030's answer and raises the stored quiz content
		// version to 3.
		for (String qid : new String[] {"q157", "q158", "q159", "q160"}) {
			assertTrue(qid, quizzes.findQuizByQid(qid) != null);
		}
		assertEquals("聖誕襪", quizzes.findQuizByQid("q030").getAnswer());
		assertEquals("3", Tools.convertStreamToString(app.openFileInput("quizContentVersion")));
		int count = quizzes.getGlobalQuizCount();
		// Solving the first question here is what makes progress visible after the relaunch.
		GameRun.tapAnswer(first.get());

		Activity game = relaunch(first).get();
		assertEquals(1, GameRun.user().getSolved());
		assertEquals(1, new QuizDataHandler(app).findQuizByQid("q001").getDone());
		assertEquals("q002", GameRun.currentQuiz(game).getQid());
		// An unchanged global count shows that the second import added no duplicates. The second
		// update request sends the version 3 that the first one stored.
		assertEquals(count, new QuizDataHandler(app).getGlobalQuizCount());
		List<Map<String, String>> asked = GameServer.requests("quiz/update");
		assertEquals(2, asked.size());
		assertEquals("3", asked.get(1).get("current_version"));
	}

	@Test
	public void debugSettingsAskTheTestEndpointWithTheirVersion() throws Exception {
		// With debug set, only the test endpoint is asked, it gets the file's version 4, and its
		// data (q161) is imported.
		GameRun.writeDebug("{\"debug\":true,\"version\":4}");
		GameRun.launch();
		assertEquals(0, GameServer.requests("quiz/update").size());
		assertEquals("4", GameServer.requests("quiz/update_test").get(0).get("current_version"));
		assertTrue(new QuizDataHandler(app).findQuizByQid("q161") != null);
	}

	@Test
	public void anUnreachableServerLeavesTheBundledData() throws Exception {
		// start() is used instead of launch() so the server stays down for the whole launch; the
		// finally block brings the static server back up even when an assertion fails.
		GameServer.stop();
		try {
			Activity game = GameRun.start().get();
			assertEquals("q001", GameRun.currentQuiz(game).getQid());
			QuizDataHandler quizzes = new QuizDataHandler(app);
			assertEquals("雪橇", quizzes.findQuizByQid("q030").getAnswer());
			assertNull(quizzes.findQuizByQid("q157"));
			// The bundled data is kept: q030 keeps its old answer, q157 is missing and the version
			// stays 2.
			assertEquals("2", Tools.convertStreamToString(app.openFileInput("quizContentVersion")));
		} finally {
			GameServer.start();
		}
	}

	@Test
	public void anOldUserTableIsUpgradedAndTheDroppedQuizTableReimported() throws Exception {
		// A version-1 database and the version files that install left.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("QuizSet.db"), null);
		// The version-1 user table has no keyHash, fbAward, skipCount or paidUser column, and the
		// quiz table is created empty.
		old.execSQL("create table user(_id integer primary key autoincrement, solved integer not null, lv integer not null,"
				+ " starCount integer not null, deleteCount integer not null, sound integer not null)");
		old.execSQL("insert into user(solved, lv, starCount, deleteCount, sound) values (3, 1, 1, 2, 1)");
		old.execSQL("create table quiz(_id integer primary key autoincrement, qid text not null, word text not null,"
				+ " answer text not null, display text not null, level integer, done integer, imgids text not null)");
		old.setVersion(1);
		old.close();
		write("dbContentVersion", "1");
		write("quizContentVersion", "3");

		// Opening the handler upgrades the database: solved 3 and deleteCount 2 survive, and the
		// four added fields together come to 0.
		UserDataHandler users = new UserDataHandler(app);
		users.open();
		User user = users.findUser();
		users.close();
		assertEquals(3, user.getSolved());
		assertEquals(2, user.getDeleteCount());
		assertEquals(0, user.getKeyHash() + user.getFbAward() + user.getSkipCount() + user.getPaidUser());

		// With 3 solved the board shows q004 from the reimported quiz table, and its answer takes
		// two slots.
		Activity game = GameRun.launch().get();
		assertEquals("q004", GameRun.currentQuiz(game).getQid());
		assertEquals(2, GameRun.slots(game).size());
	}

	private void write(String file, String text) throws Exception {
		FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
		out.write(text.getBytes());
		out.close();
	}

	/** Destroys the running game and launches it again, as a user closing and reopening it. */
	static ActivityController<? extends Activity> relaunch(ActivityController<? extends Activity> running) throws Exception {
		// The old activity is torn down before GameRun.launch builds and waits for a new one.
		running.pause().stop().destroy();
		return GameRun.launch();
	}
}
