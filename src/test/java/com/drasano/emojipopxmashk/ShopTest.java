/*
 * Exercises PurchaseActivity, the shop that an item button opens when none of that item is left.
 * openShop taps the item, builds the shop from the intent the game started, and waits until a
 * price appears. Every test first writes NO_ITEMS through GameRun.writeDebug, so each item count
 * is zero and tapping an item leads to its shop. Prices come from the IabHelper stub, whose
 * purchase flow always ends cancelled. A paid row therefore leaves the counts unchanged, while the
 * free video row grants one remove.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/**
	 * A level-1 user with no solved questions, stars, removes or skips.
	 */
	private static final String NO_ITEMS = "{\"user\":{\"solved\":0,\"lv\":1,\"starCount\":0,\"deleteCount\":0,\"skipCount\":0}}";

	@Test
	public void theShopListsItsPacksAndAPurchaseEndsUnpaid() throws Exception {
		GameRun.writeDebug(NO_ITEMS);
		Activity game = GameRun.launch().get();
		Activity shop = openShop(game, R.id.remove_character, "remove");
		assertEquals(shop.getString(R.string.remove_letter), text(shop, R.id.purchase_title));
		// The first row's amount; its price is filled from the IabHelper stub's price table.
		assertEquals("+5", text(shop, R.id.row_item_1_item));
		assertFalse(text(shop, R.id.row_item_1_price).isEmpty());
		// Only the remove shop has a free fifth row; the reveal and skip shops leave its price
		// empty.
		assertEquals("FREE", text(shop, R.id.row_item_5_price));
		assertEquals(View.VISIBLE, shop.findViewById(R.id.row_item_5).getVisibility());

		shop.findViewById(R.id.row_item_1).performClick();
		// The cancelled purchase comes back asynchronously, so the test waits for an alert whose
		// message starts with "Error".
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert.isShowing() && shadowOf(alert).getMessage().toString().startsWith("Error");
			}
		});
		// No removes were added, the user is not marked paid, and the game's remove button still
		// reads 0.
		assertEquals(0, GameRun.user().getDeleteCount());
		assertEquals(0, GameRun.user().getPaidUser());
		assertEquals("0", text(game, R.id.remove_character));
	}

	// Rules

	@Test
	public void theRevealAndSkipShopsHaveTheirTitlesAndNoFreeRow() throws Exception {
		GameRun.writeDebug(NO_ITEMS);
		Activity game = GameRun.launch().get();
		Activity shop = openShop(game, R.id.reveal_character, "reveal");
		assertEquals(shop.getString(R.string.reveal_letter), text(shop, R.id.purchase_title));
		assertEquals("", text(shop, R.id.row_item_5_price));
		// A second shop is opened from the same game, for skips.
		shop = openShop(game, R.id.skip_question, "skip");
		assertEquals(shop.getString(R.string.skip), text(shop, R.id.purchase_title));
		assertEquals("", text(shop, R.id.row_item_5_price));
	}

	@Test
	public void theFreeRowPlaysTheGamesVideoForOneRemove() throws Exception {
		GameRun.writeDebug(NO_ITEMS);
		Activity game = GameRun.launch().get();
		Activity shop = openShop(game, R.id.remove_character, "remove");
		shop.findViewById(R.id.row_item_5).performClick();
		// The watch button is in the dialog that the free row opens.
		GameRun.waitForDialogWith(R.id.watch_button).findViewById(R.id.watch_button).performClick();
		assertTrue(shop.isFinishing());
		// The reward arrives after the shop finishes, so the test waits until the stored remove
		// count reaches 1.
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameRun.user().getDeleteCount() == 1;
			}
		});
		assertEquals("1", text(game, R.id.remove_character));
	}

	/** Taps the item with none left and starts the shop from the intent the game starts. */
	private static Activity openShop(Activity game, int item, String type) throws Exception {
		game.findViewById(item).performClick();
		// setup() takes the activity through create, start and resume, so its views exist before
		// the price wait.
		final Activity shop = Robolectric.buildActivity(PurchaseActivity.class, ItemsTest.assertShop(game, type)).setup().get();
		GameRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A non-empty first price means the SKU details posted on the main looper have
				// arrived.
				return text(shop, R.id.row_item_1_price).length() > 0;
			}
		});
		return shop;
	}

	private static String text(Activity activity, int id) {
		// The cast fails with ClassCastException if id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
