// Stand-in for the AppLovin SDK's AppLovinInterstitialAd: its dialogs always have an ad, and show()
// reports it displayed and then hidden on the main looper.
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
	private AppLovinInterstitialAd() {
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Activity activity) {
		return new AppLovinInterstitialAdDialog() {
			private AppLovinAdDisplayListener displayListener;

			@Override
			public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
				displayListener = listener;
			}

			@Override
			public void setAdLoadListener(AppLovinAdLoadListener listener) {
				// An ad is always at hand, so there is never a load to report.
			}

			@Override
			public void show() {
				final AppLovinAd ad = new AppLovinAd() {
				};
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (displayListener == null) return;
						displayListener.adDisplayed(ad);
						displayListener.adHidden(ad);
					}
				});
			}
		};
	}
}
