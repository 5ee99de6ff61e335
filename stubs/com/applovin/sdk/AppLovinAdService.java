/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

import com.applovin.impl.sdk.AdServer;

/** Loads the next ad of a zone and answers the listener on the main thread. */
public final class AppLovinAdService {
    private final AppLovinSdk sdk;

    AppLovinAdService(AppLovinSdk sdk) { this.sdk = sdk; }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        loadNextAd(zoneId, AppLovinAdSize.INTERSTITIAL, listener);
    }

    public void loadNextAd(String zoneId, AppLovinAdSize size, AppLovinAdLoadListener listener) {
        sdk.getMainHandler().post(() -> {
            int error = AdServer.check(sdk, zoneId);
            if (error != 0) listener.failedToReceiveAd(error);
            else listener.adReceived(new AppLovinAd(AdServer.nextAdId(), zoneId, size));
        });
    }
}
