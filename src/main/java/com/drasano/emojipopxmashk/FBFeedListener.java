package com.drasano.emojipopxmashk;

/**
 * Told how a post through the server's Facebook feed endpoint ended.
 */
public interface FBFeedListener {
	public void successCallback();
	public void failCallback();
}
