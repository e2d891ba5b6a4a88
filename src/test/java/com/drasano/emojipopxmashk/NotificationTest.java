/*
 * Tests NotifyService's hint text, its tracking of the board's question, and push handling. The
 * first test reaches the service through the binder the game holds, while another builds the
 * service alone and feeds it quiz JSON through IRemoteService. The push test waits for the
 * asynchronous registration request, sends a broadcast and then relaunches to check that
 * registration is not repeated.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drasano.emojipopxmashk.db.Quiz;
import com.drasano.emojipopxmashk.gameserver.GameServer;
import com.drasano.emojipopxmashk.notification.IRemoteService;
import com.drasano.emojipopxmashk.notification.NotifReceiver;
import com.drasano.emojipopxmashk.notification.NotifyService;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearServer() {
		GameServer.clear();
	}

	@Test
	public void theServiceKeepsTheBoardsQuestionAndBuildsTheDaysHint() throws Exception {
		Activity game = GameRun.launch().get();
		// The binder the game holds is the bound NotifyService's own.
		NotifyService service = (NotifyService) GameRun.field(GameRun.field(game, "mBoundService"), "this$0");
		assertEquals("q001", ((Quiz) GameRun.field(service, "mQuiz")).getQid());

		// The loop's masks: head after a day, head and tail after two, all after a week.
		assertEquals("Still stuck? Hint: 聖 _  _ _  ", String.format(service.getString(R.string.puzzle_hint), hint(service, 4)));
		assertEquals("Another hint: 聖 _  _ 人  ", String.format(service.getString(R.string.puzzle_hint2), hint(service, 6)));
		assertEquals("The answer is: 聖誕 老人", String.format(service.getString(R.string.puzzle_answer), hint(service, 7)));

		// Solving and tapping Next moves the service's question on to q002.
		GameRun.tapAnswer(game);
		GameRun.idleFor(3000);
		ShadowDialog.getLatestDialog().findViewById(R.id.next_button).performClick();
		assertEquals("q002", ((Quiz) GameRun.field(service, "mQuiz")).getQid());
	}

	@Test
	public void aLiteralWordOfTheDisplayIsShownInTheHint() throws Exception {
		Intent intent = new Intent(app, NotifyService.class);
		// A service built without the game still produces hints once setQuiz is given the quiz as
		// JSON.
		NotifyService service = Robolectric.buildService(NotifyService.class, intent).create().get();
		((IRemoteService) service.onBind(intent)).setQuiz("{\"qid\":\"q046\",\"word\":\"聖誕 快樂\",\"answer\":\"聖誕\","
				+ "\"level\":4,\"display\":\"{2} 快樂\",\"qnum\":46}");
		// Only the {2} part is masked; the literal word 快樂 is shown as it stands.
		assertEquals("聖 _  快樂 ", hint(service, 4));
	}

	@Test
	public void aPushMessageOpensTheGameAndTheDeviceRegistersOnce() throws Exception {
		ActivityController<? extends Activity> first = GameRun.launch();
		// Registration is sent asynchronously, so the test waits for exactly one request.
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameServer.requests("push/register").size() == 1;
			}
		});
		Map<String, String> registration = GameServer.requests("push/register").get(0);
		assertEquals(Config.SWAVES_APPID, registration.get("appid"));
		assertFalse(registration.get("regid").isEmpty());

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "聖誕快樂！");
		app.sendBroadcast(push);
		// Idling the main looper delivers the broadcast. The receiver then posts the message as
		// notification text, with a content intent that opens GameActivity.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(NotifReceiver.NOTIFICATION_ID);
		assertEquals("聖誕快樂！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(GameActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// The second launch finds the accepted id and sends none (checked once its access event is in).
		LaunchTest.relaunch(first);
		// Every launch sends an access event, so two events mean the second launch has run far
		// enough to have registered if it were going to.
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameServer.requests("api/event").size() >= 2;
			}
		});
		assertEquals(1, GameServer.requests("push/register").size());
	}

	private static String hint(NotifyService service, int mask) throws Exception {
		// Calls the private getHint(int) with the given mask and returns its string.
		Method getHint = NotifyService.class.getDeclaredMethod("getHint", int.class);
		getHint.setAccessible(true);
		return (String) getHint.invoke(service, mask);
	}
}
