// Stand-in for the Vungle Publisher SDK's EventListener.
package com.vungle.publisher;

public interface EventListener {
	void onAdEnd();

	void onAdStart();

	void onCachedAdAvailable();

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

	void onAdUnavailable(String reason);
}
