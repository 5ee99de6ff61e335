package com.elvelin.sirius.api

import android.app.Activity
import android.view.View

/**
 * A banner ad unit. The app puts [adView] in its layout; show displays the loaded banner in it.
 * Events go to [listener] on the main thread.
 */
interface BannerAd {
    var listener: BannerAdListener?

    var adSize: BannerAdSize

    val adView: View

    fun load(activity: Activity)

    fun show(activity: Activity)
}

/** The banner size the app asks for; a null width fills the container. */
sealed class BannerAdSize {
    /** 320x50 dp. */
    data object Standard : BannerAdSize()

    data class AnchoredAdaptive(val widthDp: Int?) : BannerAdSize()

    data class InlineAdaptive(val widthDp: Int?, val maxHeightDp: Int?) : BannerAdSize()
}

interface BannerAdListener {
    fun onBannerAdLoaded(adInfo: AdInfo)

    fun onBannerAdLoadFailed(loadError: LoadError)

    fun onBannerAdShown(adInfo: AdInfo)

    fun onBannerAdShowFailed(adInfo: AdInfo?, showError: ShowError)

    fun onBannerAdClicked(adInfo: AdInfo)

    fun onBannerAdRevenue(adInfo: AdInfo)
}
