// Stand-in for the Facebook SDK's UiLifecycleHelper: no Facebook screen is ever started, so it has
// no activity results to take.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class UiLifecycleHelper {
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	/** dialogCallback stands for the SDK's share-dialog callback; the game passes null. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Object dialogCallback) {
	}
}
