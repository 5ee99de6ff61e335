package com.elvelin.sirius.api

import android.app.Activity

/** A rewarded ad unit: load, then show; events go to [listener] on the main thread. */
interface RewardedAd {
    var listener: RewardedAdListener?

    fun load(activity: Activity)

    fun show(activity: Activity)
}

interface RewardedAdListener {
    fun onRewardedAdLoaded(adInfo: AdInfo)

    fun onRewardedAdLoadFailed(loadError: LoadError)

    fun onRewardedAdShown(adInfo: AdInfo)

    fun onRewardedAdShowFailed(adInfo: AdInfo?, showError: ShowError)

    fun onRewardedAdClicked(adInfo: AdInfo)

    /** The user watched enough to earn the reward. */
    fun onRewardedAdRewardEarned(adInfo: AdInfo)

    fun onRewardedAdClosed(adInfo: AdInfo)

    fun onRewardedAdRevenue(adInfo: AdInfo)
}
