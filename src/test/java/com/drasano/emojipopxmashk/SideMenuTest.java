/*
 * Walks through the game's side menu. After seeding a device id and a debug user, it waits for the
 * server's cross-sell entries and opens the menu with sound_button. It then checks the labels and
 * the version line. Next it taps items in turn and checks what each produces: an intent, the
 * stored sound setting or the login label. item builds a fresh row view from the adapter, and
 * labels reads every row's textLabel. GameRun.reset runs both before and after each test.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.emojipopxmashk.db.UserDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	@Before
	@After
	public void reset() {
		GameRun.reset();
	}

	@Test
	public void theMenuListsItsItemsAndTheyWork() throws Exception {
		// A known ANDROID_ID, which must come back as the help link's uid parameter.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// Nine solved, checked later as the help link's solved parameter.
		GameRun.writeDebug("{\"user\":{\"solved\":9,\"lv\":1,\"starCount\":3,\"deleteCount\":3,\"skipCount\":2}}");
		final Activity game = GameRun.launch().get();
		final ListView list = (ListView) game.findViewById(R.id.menuListView);
		View menuButton = game.findViewById(R.id.sound_button);
		assertFalse(list.isShown());

		// The cross-sell apps come from the server; opening the menu shows them.
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// More than six entries means at least one cross-sell app from the server has
				// joined the fixed items; eight are expected below.
				return list.getAdapter().getCount() > 6;
			}
		});
		// The same button opens the menu here and closes it at the end.
		menuButton.performClick();
		assertTrue(list.isShown());
		String login = game.getString(R.string.login);
		assertEquals(Arrays.asList(game.getString(R.string.help_center), game.getString(R.string.facebook),
				game.getString(R.string.sw_menu_like), game.getString(R.string.twitter), game.getString(R.string.sound),
				login, "雪花問答", "禮物配對"), labels(list));
		String version = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionName;
		assertEquals(String.format(game.getString(R.string.version), version),
				((TextView) game.findViewById(R.id.metaText)).getText().toString());

		item(list, 0).performClick();
		// The help center link carries the app id, device id, solved count, current question id
		// and installed versionName.
		Uri help = shadowOf(game).getNextStartedActivity().getData();
		assertEquals("emojipopxmashk", help.getQueryParameter("appid"));
		assertEquals("a1b2c3", help.getQueryParameter("uid"));
		assertEquals("9", help.getQueryParameter("solved"));
		assertEquals(GameRun.currentQuiz(game).getQid(), help.getQueryParameter("qid"));
		assertEquals(version, help.getQueryParameter("gameVersion"));

		// Facebook and Like open the page in the Facebook app.
		item(list, 1).performClick();
		assertEquals("fb://page/EmojiXmasPuzzleHK", shadowOf(game).getNextStartedActivity().getDataString());
		item(list, 2).performClick();
		assertEquals("fb://page/EmojiXmasPuzzleHK", shadowOf(game).getNextStartedActivity().getDataString());

		// Tapping the sound item stores 0 as the user's sound setting.
		item(list, 4).performClick();
		// The handler is opened before the lookup and closed after it.
		UserDataHandler users = new UserDataHandler(game);
		users.open();
		assertEquals(0, users.findUser().getSound());
		users.close();

		// Login completes asynchronously, so the test waits for the label to read logout; the
		// second tap is expected to restore the login label with no wait.
		final TextView fb = (TextView) item(list, 5).findViewById(R.id.textLabel);
		item(list, 5).performClick();
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fb.getText().toString().equals(game.getString(R.string.logout));
			}
		});
		item(list, 5).performClick();
		assertEquals(login, fb.getText().toString());

		menuButton.performClick();
		assertFalse(list.isShown());
	}

	private static View item(ListView list, int position) {
		// A null convertView makes the adapter build a new row each call. performClick on that row
		// fires only listeners set on the row itself, not the ListView's item-click listener.
		return list.getAdapter().getView(position, null, list);
	}

	static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		// The count includes the server's cross-sell entries.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((TextView) item(list, i).findViewById(R.id.textLabel)).getText().toString());
		}
		return labels;
	}
}
