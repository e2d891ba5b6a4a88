// Stand-in for the Facebook Audience Network SDK's AdSize: the one banner size the game uses.
package com.facebook.ads;

public class AdSize {
	public static final AdSize BANNER_320_50 = new AdSize();

	private AdSize() {
	}
}
