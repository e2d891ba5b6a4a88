// Stand-in for the AppLovin SDK's AppLovinAd: what ad listeners are told about.
package com.applovin.sdk;

public interface AppLovinAd {
}
