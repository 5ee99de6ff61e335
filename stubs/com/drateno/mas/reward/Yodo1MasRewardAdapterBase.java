/* Stand-in for the mediation SDK's rewarded format-adapter base (outside code). */
package com.drateno.mas.reward;

import android.app.Activity;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;

public abstract class Yodo1MasRewardAdapterBase extends Yodo1MasAdAdapterBase {
    public AdvertStatus rewardStatus = AdvertStatus.NONE;

    protected Yodo1MasRewardAdapterBase(AdId adId) {
        super(adId);
        adType = Yodo1Mas.AdType.Reward;
    }

    @Override
    protected void setAdvertStatus(AdvertStatus status) {
        rewardStatus = status;
    }

    public boolean isRewardAdLoaded() {
        return rewardStatus == AdvertStatus.LOADED;
    }

    public void loadRewardAdvert(Activity activity) {
    }

    public void showRewardAdvertFromActivity(Activity activity) {
    }
}
