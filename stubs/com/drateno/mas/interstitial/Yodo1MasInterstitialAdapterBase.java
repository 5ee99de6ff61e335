/* Stand-in for the mediation SDK's interstitial format-adapter base (outside code). */
package com.drateno.mas.interstitial;

import android.app.Activity;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;

public abstract class Yodo1MasInterstitialAdapterBase extends Yodo1MasAdAdapterBase {
    public AdvertStatus interstitialStatus = AdvertStatus.NONE;

    protected Yodo1MasInterstitialAdapterBase(AdId adId) {
        super(adId);
        adType = Yodo1Mas.AdType.Interstitial;
    }

    @Override
    protected void setAdvertStatus(AdvertStatus status) {
        interstitialStatus = status;
    }

    public boolean isInterstitialAdLoaded() {
        return interstitialStatus == AdvertStatus.LOADED;
    }

    public void loadInterstitialAdvert(Activity activity) {
    }

    public void showInterstitialAdvertFromActivity(Activity activity) {
    }
}
