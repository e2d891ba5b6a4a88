/*
 * Rotates interstitial ads across ad networks and plays Vungle video ads for one Activity. init
 * must run first: it wires the Vungle listener, preloads an AdMob interstitial, creates the
 * AppLovin dialog, sets up Facebook ads when a placement id is set, and builds the Handler that
 * relays Vungle open, close and reward events to the EventListener. Each show call moves to the
 * next network in displayVenders and reports that network's lifecycle through the AdLoadListener
 * it was given, a single field read by every network's callbacks until it is replaced or cleared.
 * A pending-show flag per network lets a load that finishes later still display the ad.
 */
package com.drasano.emojipopxmashk.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VunglePub;

import java.util.Arrays;
import java.util.List;

public class SWavesAds {
	private static boolean debug = false;
	private static final String TAG = "SWavesAds";

	private static SWavesAds instance = null;

	private Context context;
	private Activity activity;

	// vungle
	private final VunglePub vunglePub = VunglePub.getInstance();
	private final AdConfig vungleConfigNonIncentive = new AdConfig();
	private final AdConfig vungleConfigIncentive = new AdConfig();
	private com.vungle.publisher.EventListener vungleListener;

	// admob
	private com.google.android.gms.ads.InterstitialAd googleAd;
	/**
	 * Rotation order for show(); the constructor appends FB only when FB_PLACEMENT_ID is non-null
	 * and non-empty.
	 */
	private final List<String> displayVenders;

	// applovin
	private static AppLovinInterstitialAdDialog appLovinAd;

	// facebook
	private InterstitialAd fbAd;
	private AdView fbBannerAdView;

	private EventListener listener;
	private Handler msgHandler;
	private static final int MESSAGE_OPEN = 1;
	private static final int MESSAGE_CLOSE = 2;
	private static final int MESSAGE_REWARD = 3;

	private boolean aarkiVideoAvailable = false;

	/**
	 * Set while an AdMob show is waiting on a load, so onAdLoaded displays the ad and
	 * onAdFailedToLoad reports to the AdLoadListener; onAdClosed clears it.
	 */
	boolean shouldShowGoogleAds = false;
	/**
	 * Index of the network used by the last show call; starting at -1 makes the first call pick
	 * index 0.
	 */
	private int currentDisplayVenderIdx = -1;
	
	/**
	 * Set while an FB show is waiting on a load; the FB listener shows the ad on load, reports
	 * errors only while it is set, and clears it on dismissal.
	 */
	boolean shouldShowFbAds = false;
	private final String FB_PLACEMENT_ID	= "";

	public SWavesAds() {
		if (FB_PLACEMENT_ID != null && !FB_PLACEMENT_ID.equals("")) {
			displayVenders = Arrays.asList("AdMob", "AppLovin", "FB");
		} else {
			displayVenders = Arrays.asList("AdMob", "AppLovin");
		}
		
	}

	/**
	 * Stores the activity as both context and activity, then prepares each network; call it before
	 * show, which uses the ad objects created here.
	 */
	public void init(final Activity activity) {
		// Both fields hold the same Activity.
		this.context = this.activity = activity;

		prepareVungle();

		prepareAdMob();
		
		prepareApplovinAd();
		
		if (FB_PLACEMENT_ID != null && !FB_PLACEMENT_ID.equals("")) {
			prepareFbAd();
		}

		// Handler() binds to the Looper of the thread that calls init, so EventListener callbacks
		// arrive on that thread; Vungle events reach the EventListener only through this handler.
		msgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The event kind travels in arg1; events that arrive while no EventListener is set
				// are dropped.
				if (listener != null) switch (msg.arg1) {
					case MESSAGE_OPEN:
						listener.onOpen();
						break;
					case MESSAGE_CLOSE:
						listener.onClose();
						break;
					case MESSAGE_REWARD:
						listener.onReward();
						break;
				}
			}
		};
	}

	private void prepareVungle() {
		vungleListener = new com.vungle.publisher.EventListener() {
			@Override
			public void onAdEnd() {
				Message msg = msgHandler.obtainMessage();
				msg.arg1 = MESSAGE_CLOSE;
				msgHandler.sendMessage(msg);
			}

			@Override
			public void onAdStart() {
				Message msg = msgHandler.obtainMessage();
				msg.arg1 = MESSAGE_OPEN;
				msgHandler.sendMessage(msg);
			}

			@Override
			public void onCachedAdAvailable() {
				Log.i("vungle listener", "vungle cachedAdAvailable");
			}

			@Override
			public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
				// reward once 80% of the video has been watched
				if (1.0 * watchedMillis / videoDurationMillis >= 0.8) {
					Message msg = msgHandler.obtainMessage();
					msg.arg1 = MESSAGE_REWARD;
					msgHandler.sendMessage(msg);
				}
			}

			@Override
			public void onAdUnavailable(String reason) {
				Log.i("vungle listener", "vungle onAdUnavailable");
			}
		};

		vunglePub.init(this.context, "YOUR_VUNGLE_APP_ID");
		vunglePub.setEventListener(vungleListener);
		// The two configs differ only in the incentivized flag; showVideoAds picks one of them.
		vungleConfigNonIncentive.setIncentivized(false);
		vungleConfigIncentive.setIncentivized(true);
	}

	public boolean hasCachedVideoAds() {
		Log.i("hasCachedVideoAds", "" + vunglePub.isCachedAdAvailable());

		return vunglePub.isCachedAdAvailable();
	}

	/**
	 * Adds a 320x50 banner to adLayout hidden, makes it visible once it loads and hides it again
	 * on error; does nothing unless a placement id is set. Each call adds a new view and replaces
	 * fbBannerAdView, so hideFbBannerAd removes only the most recent one.
	 */
	public void showFbBannerAd(ViewGroup adLayout) {
		if (FB_PLACEMENT_ID != null && !FB_PLACEMENT_ID.equals("")) {
			fbBannerAdView = new AdView(this.context, FB_PLACEMENT_ID, AdSize.BANNER_320_50);
			fbBannerAdView.setVisibility(AdView.GONE);
			adLayout.addView(fbBannerAdView);
			fbBannerAdView.loadAd();
			
			// Set an ad listener to get notified upon load, click, or error
			fbBannerAdView.setAdListener(new AdListener() {
				@Override
				public void onError(Ad ad, AdError error) {
					Log.i("onError", "error: " + error.getErrorMessage());
					fbBannerAdView.setVisibility(AdView.GONE);
				}

				@Override
				public void onAdLoaded(Ad ad) {
					Log.i("onAdLoaded", "onAdLoaded");
					fbBannerAdView.setVisibility(AdView.VISIBLE);
				}

				@Override
				public void onAdClicked(Ad ad) {}
			});
		}
	}
	
	/**
	 * Removes and destroys the banner and nulls the field, so a second call, or a call before any
	 * banner was shown, does nothing.
	 */
	public void hideFbBannerAd(ViewGroup adLayout) {
		if (fbBannerAdView != null) {
			adLayout.removeView(fbBannerAdView);
			fbBannerAdView.destroy();
			fbBannerAdView = null;
		}
	}

	/**
	 * Receives interstitial callbacks for the most recent show call; every network's listener
	 * reads this one field.
	 */
	private AdLoadListener adLoadListener = null;
	public void clearAdLoadListener() {
		this.adLoadListener = null;
	}
	
	/**
	 * Advances to the next network, wrapping at the end of the list: with two entries, successive
	 * calls use 0, 1, 0, 1. AdMob and FB show a ready ad at once or start a load and flag it for
	 * display; AppLovin is asked to show directly.
	 */
	public void show(AdLoadListener listener) {
		int i=(currentDisplayVenderIdx+1);
		
		currentDisplayVenderIdx = i;
		if (i >= this.displayVenders.size()) {
			i = 0;
			currentDisplayVenderIdx = 0;
		}
		
		this.adLoadListener = listener;
		
		if ("AdMob".equals(this.displayVenders.get(i))) {
			Log.i("admob", "admob show");
			if (googleAd.isLoaded()) {
				googleAd.show();
			} else {
				shouldShowGoogleAds = true;
				AdRequest adRequest = new AdRequest.Builder().build();
				googleAd.loadAd(adRequest);
			}
			
		} else if ("FB".equals(this.displayVenders.get(i))) {
            if (fbAd.isAdLoaded()) {
            	fbAd.show();
            	
            } else {
            	shouldShowFbAds = true;
            	fbAd.loadAd();
            }
            
        } else if ("AppLovin".equals(this.displayVenders.get(i))) {
        	Log.i("applovin", "applovin show");
        	// AppLovin has no load step here; failure arrives as failedToReceiveAd and display as
        	// adDisplayed.
        	appLovinAd.show();
        	
        } else this.adLoadListener = null;
	}

	public void showVideoAds(boolean incentive) {
		Log.i("showVideo", "showVideo");
		if (incentive) {
			vunglePub.playAd(vungleConfigIncentive);
		} else {
			vunglePub.playAd(vungleConfigNonIncentive);
		}
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	public void onPause() {
		vunglePub.onPause();
	}

	public void onResume() {
		vunglePub.onResume();
	}

	/**
	 * Receives Vungle video events, each delivered through msgHandler on the thread that ran init.
	 */
	public static interface EventListener {
		public void onOpen();
		public void onClose();
		public void onReward();
	}
	
	/**
	 * Interstitial callbacks. onAdLoaded fires when an ad is actually opened or displayed (AdMob
	 * onAdOpened, AppLovin adDisplayed, FB only after a pending load completes and shows), not
	 * when a background preload finishes.
	 */
	public interface AdLoadListener {
		public void onAdLoaded();
       	public void onAdClosed();
    	public void onAdFailedToLoad();
	}
	
	/**
	 * Reloads after every dismissal so the next show can display at once; load errors reach the
	 * AdLoadListener only while a show is pending.
	 */
	private void prepareFbAd() {
		fbAd = new InterstitialAd(context, FB_PLACEMENT_ID);
        // Set listeners for the Interstitial Ad
		fbAd.setAdListener(new InterstitialAdListener() {

		      @Override
		      public void onInterstitialDismissed(Ad arg0) {
		    	if (SWavesAds.this.adLoadListener != null)
		        	SWavesAds.this.adLoadListener.onAdClosed();
		    	
		    	SWavesAds.this.shouldShowFbAds = false;
		        
		        //Loading Ads
		        fbAd.loadAd();
		      }

		      @Override
		      public void onError(Ad arg0, AdError error) {
		    	  Log.d("FB_ADS", "(error: "+error.getErrorCode()+") " + error.getErrorMessage());
		    	  if (SWavesAds.this.shouldShowFbAds && SWavesAds.this.adLoadListener != null)
		    			SWavesAds.this.adLoadListener.onAdFailedToLoad();
		      }

		      @Override
		      public void onAdLoaded(Ad ad) {
		    	  // Ignores load events for any Ad object other than this interstitial.
		    	  if (ad == fbAd) {
			    	  if (SWavesAds.this.shouldShowFbAds && SWavesAds.this.adLoadListener != null) {
			    		  fbAd.show();
						  adLoadListener.onAdLoaded();
			    	  }
		    	  }
		      }

		      @Override
		      public void onAdClicked(Ad arg0) {}

			@Override
			public void onInterstitialDisplayed(Ad arg0) {
				
			}
		      
		    });
	}
		
	/**
	 * Creates the AdMob interstitial and starts a first load so the first show may find it ready;
	 * onAdClosed starts the next load after each close.
	 */
	private void prepareAdMob() {
		// google ads
		googleAd = new com.google.android.gms.ads.InterstitialAd(context);
		googleAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		googleAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			
			@Override
			public void onAdLoaded() {
				Log.d("googleAd onAdLoaded", "googleAd onAdLoaded");
				// Only a pending show displays the ad; a background preload just stays ready for
				// the next show call.
				if (shouldShowGoogleAds) {
					googleAd.show();
				}
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				if (shouldShowGoogleAds && adLoadListener != null)
					adLoadListener.onAdFailedToLoad();
			}
			
			@Override
			public void onAdClosed() {
				if (adLoadListener != null)
					adLoadListener.onAdClosed();
				
				// for load next ads
				shouldShowGoogleAds = false;
				AdRequest adRequest = new AdRequest.Builder().build();
				 
				// Load the interstitial ad.
				googleAd.loadAd(adRequest);
			}
			
			// Opening, not loading, is what the AdLoadListener hears as onAdLoaded.
			@Override
			public void onAdOpened() {
				if (adLoadListener != null)
					adLoadListener.onAdLoaded();
			}
		});
		
		AdRequest adRequest = new AdRequest.Builder().build();
		 
		// Load the interstitial ad.
		googleAd.loadAd(adRequest);
	}
	
	/**
	 * appLovinAd is static, so the dialog created by the latest init is the one every instance
	 * shows.
	 */
	private void prepareApplovinAd() {
		appLovinAd = AppLovinInterstitialAd.create( AppLovinSdk.getInstance(activity), activity);
		
		appLovinAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
			
			@Override
			public void adHidden(AppLovinAd arg0) {
				Log.i("appLovinAd adHidden", "appLovinAd adHidden");
				if (adLoadListener != null)
					adLoadListener.onAdClosed();
				
			}
			
			@Override
			public void adDisplayed(AppLovinAd arg0) {
				Log.i("appLovinAd adDisplayed", "appLovinAd adDisplayed");
				if (adLoadListener != null)
					adLoadListener.onAdLoaded();
				
			}
		});
		
		appLovinAd.setAdLoadListener(new AppLovinAdLoadListener() {
			
			@Override
			public void failedToReceiveAd(int arg0) {
				Log.i("appLovinAd failedToReceiveAd", "appLovinAd failedToReceiveAd "+arg0); 
				if (adLoadListener != null)
					adLoadListener.onAdFailedToLoad();
				
			}
			
			@Override
			public void adReceived(AppLovinAd arg0) {
				Log.i("appLovinAd adReceived", "appLovinAd adReceived");
				
			}
		});
	}
}
