// Stand-in for the Vungle Publisher SDK's VunglePub: after init a video is always cached, and
// playAd reports it started, watched to the end, and ended, on the main looper.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();
	private static final int VIDEO_MILLIS = 30000;

	private EventListener listener;
	private boolean cached = false;

	private VunglePub() {
	}

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String appId) {
		cached = true;
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public boolean isCachedAdAvailable() {
		return cached;
	}

	public void playAd(AdConfig config) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) return;
				listener.onAdStart();
				listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
				listener.onAdEnd();
			}
		});
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
