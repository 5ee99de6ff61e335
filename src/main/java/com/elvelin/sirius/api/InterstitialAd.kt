package com.elvelin.sirius.api

import android.app.Activity

/** An interstitial ad unit: load, then show; events go to [listener] on the main thread. */
interface InterstitialAd {
    var listener: InterstitialAdListener?

    fun load(activity: Activity)

    fun show(activity: Activity)
}

interface InterstitialAdListener {
    fun onInterstitialAdLoaded(adInfo: AdInfo)

    fun onInterstitialAdLoadFailed(loadError: LoadError)

    fun onInterstitialAdShown(adInfo: AdInfo)

    fun onInterstitialAdShowFailed(adInfo: AdInfo?, showError: ShowError)

    fun onInterstitialAdClicked(adInfo: AdInfo)

    fun onInterstitialAdClosed(adInfo: AdInfo)

    fun onInterstitialAdRevenue(adInfo: AdInfo)
}
