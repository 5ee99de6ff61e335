/*
 * Wraps the applovin SDK's banner, interstitial and rewarded calls so the direct adapters pass in
 * their listeners and keep the SDK objects they get back. Banners are created and loaded in one
 * call, then count as ready only once bannerRenderAd has rendered an ad into them. Interstitials
 * are loaded through the SDK's ad service and shown in a new dialog. Rewarded ads are preloaded
 * and later shown from the same incentivized object.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.app.Activity
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import java.util.Collections
import java.util.WeakHashMap

/**
 * The applovin SDK calls of the direct (DEFAULT) adapters. They run on the main thread, after
 * ApplovinInit has initialized the SDK.
 */
object ApplovinProxy {

    /** Banner views that have an ad rendered in them. */
    private val renderedBanners: MutableSet<AppLovinAdView> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap())
    )

    /**
     * Listeners are set before loadNextAd so the first load's callbacks reach them; the caller
     * keeps the returned view and passes it to isBannerReady and bannerRenderAd.
     */
    fun loadBannerAd(
        activity: Activity,
        sdk: AppLovinSdk,
        zoneId: String,
        display: AppLovinAdDisplayListener,
        click: AppLovinAdClickListener,
        load: AppLovinAdLoadListener
    ): AppLovinAdView = AppLovinAdView(sdk, AppLovinAdSize.BANNER, zoneId, activity).apply {
        setAdDisplayListener(display)
        setAdClickListener(click)
        setAdLoadListener(load)
        loadNextAd()
    }

    /**
     * Readiness comes only from bannerRenderAd; the set holds views weakly, so a view that is
     * garbage collected drops out without any removal.
     */
    fun isBannerReady(bannerAdView: AppLovinAdView?): Boolean =
        bannerAdView != null && bannerAdView in renderedBanners

    /**
     * The view is added to the set only after renderAd returns, so a render that throws leaves the
     * banner not ready.
     */
    fun bannerRenderAd(bannerAdView: AppLovinAdView, appLovinAd: AppLovinAd) {
        bannerAdView.renderAd(appLovinAd)
        renderedBanners.add(bannerAdView)
    }

    /**
     * The loaded ad reaches only callbackListeners; the caller must keep it to pass to
     * showInterstitialAd.
     */
    fun loadInterstitialAd(context: Activity, zoneId: String, callbackListeners: AppLovinAdLoadListener) {
        AppLovinSdk.getInstance(context).adService.loadNextAdForZoneId(zoneId, callbackListeners)
    }

    /** False when there is no ad, or the SDK could not show it. */
    fun showInterstitialAd(
        activity: Activity,
        ad: AppLovinAd?,
        display: AppLovinAdDisplayListener,
        load: AppLovinAdLoadListener,
        click: AppLovinAdClickListener,
        videoPlayback: AppLovinAdVideoPlaybackListener
    ): Boolean {
        // Each show builds a new dialog with all four listeners, and the result of showAndRender
        // is returned as is.
        if (ad == null) return false
        val dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity)
        dialog.setAdDisplayListener(display)
        dialog.setAdLoadListener(load)
        dialog.setAdClickListener(click)
        dialog.setAdVideoPlaybackListener(videoPlayback)
        return dialog.showAndRender(ad)
    }

    /**
     * preload reports through load; the same object is later checked by isReadyRewardedAd and
     * shown by showRewardedAd.
     */
    fun loadRewardedAd(activity: Activity, zoneId: String, load: AppLovinAdLoadListener): AppLovinIncentivizedInterstitial =
        AppLovinIncentivizedInterstitial.create(zoneId, AppLovinSdk.getInstance(activity)).apply { preload(load) }

    fun isReadyRewardedAd(rewardedAd: AppLovinIncentivizedInterstitial?): Boolean =
        rewardedAd?.isAdReadyToDisplay == true

    fun showRewardedAd(
        activity: Activity,
        rewardedAd: AppLovinIncentivizedInterstitial?,
        reward: AppLovinAdRewardListener,
        videoPlayback: AppLovinAdVideoPlaybackListener,
        display: AppLovinAdDisplayListener,
        click: AppLovinAdClickListener
    ) {
        // A null rewardedAd shows nothing and calls none of the listeners.
        rewardedAd?.show(activity, reward, videoPlayback, display, click)
    }
}
