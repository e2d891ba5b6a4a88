// Stand-in for the Facebook Audience Network SDK's banner AdView: an empty view whose loads
// always succeed, reported on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener listener;
	private boolean destroyed = false;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) listener.onAdLoaded(AdView.this);
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}
}
