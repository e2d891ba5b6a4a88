// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

/**
 * Declares only three members; the SDK's interface has others too, such as setAdClickListener and
 * showAndRender.
 */
public interface AppLovinInterstitialAdDialog {
	void setAdDisplayListener(AppLovinAdDisplayListener listener);

	void setAdLoadListener(AppLovinAdLoadListener listener);

	void show();
}
