package com.drasano.emojipopxmashk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drasano.emojipopxmashk.db.Quiz;
import com.drasano.emojipopxmashk.db.User;
import com.drasano.emojipopxmashk.gameserver.GameServer;
import com.drasano.emojipopxmashk.notification.NotifyService;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does Android's part of a run of the game under Robolectric, and no more: starts the game
 * server stand-in, answers NotifyService's binding as Android would, starts the manifest's
 * launcher activity the way the launcher does, and waits for the app's own threads.
 */
public class GameRun {

	/** Around tests that sign in or count requests: the server forgets, and no one is signed in. */
	public static void reset() {
		GameServer.clear();
		Session.setDeclinedPermissions();
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().close();
		}
	}

	/** Starts the server and the launcher activity, and waits until the import is done and the splash is gone. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		GameServer.start();
		return start();
	}

	/** launch() without starting the server. An earlier launch's dialogs are forgotten. */
	public static ActivityController<? extends Activity> start() throws Exception {
		ShadowDialog.reset();
		Application app = RuntimeEnvironment.getApplication();

		Intent service = new Intent(app, NotifyService.class);
		IBinder binder = Robolectric.buildService(NotifyService.class, service).create().get().onBind(service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotifyService.class), binder);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splashGone(controller.get());
			}
		});
		return controller;
	}

	/** Runs the main looper and lets the app's threads work until the condition holds (20 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** The splash is the first dialog a launch shows; the import handler closes it. */
	static boolean splashGone(Activity game) {
		return !ShadowDialog.getShownDialogs().get(0).isShowing();
	}

	/** Lets the main looper's clock run on by ms, running what falls due. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The letter tiles, in row order. */
	public static List<Button> tiles(Activity game) {
		return buttons(game, R.id.available_answers1, R.id.available_answers2, R.id.available_answers3);
	}

	/** The answer slots, in answer order. */
	public static List<Button> slots(Activity game) {
		return buttons(game, R.id.answer_space_line1, R.id.answer_space_line2, R.id.answer_space_line3);
	}

	private static List<Button> buttons(Activity game, int... lineIds) {
		List<Button> buttons = new ArrayList<Button>();
		for (int id : lineIds) {
			ViewGroup line = (ViewGroup) game.findViewById(id);
			for (int i = 0; i < line.getChildCount(); i++) {
				if (line.getChildAt(i) instanceof Button) {
					buttons.add((Button) line.getChildAt(i));
				}
			}
		}
		return buttons;
	}

	/** A visible tile showing the character, or null. */
	public static Button tile(Activity game, String character) {
		for (Button tile : tiles(game)) {
			if (tile.getVisibility() == View.VISIBLE && tile.getText().toString().equals(character)) {
				return tile;
			}
		}
		return null;
	}

	/** Taps the tiles of the answer on the board, in order. */
	public static void tapAnswer(Activity game) {
		String answer = currentQuiz(game).getAnswer();
		for (int i = 0; i < answer.length(); i++) {
			tile(game, answer.substring(i, i + 1)).performClick();
		}
	}

	public static Quiz currentQuiz(Activity game) {
		return (Quiz) field(game, "currentQuiz");
	}

	/** A private field of the object, for checking state the screen doesn't show. */
	public static Object field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Writes the app's debug settings file before a launch. */
	public static void writeDebug(String json) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "debug.json");
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.getBytes("UTF-8"));
		out.close();
	}

	/** No active network from now on; the game server keeps running. */
	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	public static User user() {
		return UserState.sharedState().getUser();
	}

	/** Waits for a showing dialog that holds a view of the id, and returns it. */
	public static Dialog waitForDialogWith(final int viewId) throws Exception {
		final Dialog[] found = new Dialog[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
						found[0] = dialog;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** What the game screen shows, as text. */
	public static String describe(Activity game) {
		StringBuilder sb = new StringBuilder();
		sb.append(text(game, R.id.lv_text_view)).append("   solved ").append(text(game, R.id.solved_text_view)).append('\n');
		sb.append("skip ").append(text(game, R.id.skip_question)).append("   reveal ").append(text(game, R.id.reveal_character))
				.append("   remove ").append(text(game, R.id.remove_character)).append('\n');
		sb.append("answer:");
		for (int id : new int[] {R.id.answer_space_line1, R.id.answer_space_line2, R.id.answer_space_line3}) {
			ViewGroup line = (ViewGroup) game.findViewById(id);
			for (int i = 0; i < line.getChildCount(); i++) {
				TextView view = (TextView) line.getChildAt(i);
				String s = view.getText().toString();
				sb.append(view instanceof Button && s.length() == 0 ? "_" : s);
			}
		}
		sb.append("\ntiles:");
		for (int id : new int[] {R.id.available_answers1, R.id.available_answers2, R.id.available_answers3}) {
			ViewGroup line = (ViewGroup) game.findViewById(id);
			for (int i = 0; i < line.getChildCount(); i++) {
				View tile = line.getChildAt(i);
				sb.append(' ').append(tile.getVisibility() == View.VISIBLE ? ((TextView) tile).getText() : "·");
			}
		}
		return sb.append('\n').toString();
	}

	private static CharSequence text(Activity game, int id) {
		return ((TextView) game.findViewById(id)).getText();
	}

	/** Saves the activity's window as a PNG (needs native graphics mode). */
	public static void saveScreen(Activity game, File file) throws Exception {
		View decor = game.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
