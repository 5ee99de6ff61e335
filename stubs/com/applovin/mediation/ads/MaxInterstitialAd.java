/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.mediation.ads;

import com.applovin.impl.mediation.FullscreenMaxAd;
import com.applovin.mediation.MaxAdFormat;

public class MaxInterstitialAd extends FullscreenMaxAd {
    public MaxInterstitialAd(String adUnitId) { super(MaxAdFormat.INTERSTITIAL, adUnitId); }
}
