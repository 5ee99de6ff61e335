/*
 * Serves AppLovin interstitial ads through the rewarded adapter contract, acting as the SDK's
 * load, display, click and video playback listener. loadAd applies privacy settings, initializes
 * the SDK and requests an interstitial for the placement zone. The ad itself arrives in adReceived
 * and is kept in appLovinAd until showAd hands it to the SDK. The display callbacks then clear it,
 * so each further show needs a new load. No reward callbacks are handled, and every hide reports
 * completion.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.app.Activity

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher

import timber.log.Timber

/**********************************************************************************************************************/

class ApplovinRewardedInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val applovinIbaConfigurator: ApplovinIbaConfigurator
) :
    RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdVideoPlaybackListener {

    /**
     * Disabled as CHILD_DIRECTED only when the privacy flag is exactly true; false or null keep
     * the adapter available.
     */
    override val disabled: AdAdapter.DisableReason?
        get() {
            if (appServices.privacyService.isChildDirected == true) {
                return AdAdapter.DisableReason.CHILD_DIRECTED
            }
            return null
        }

    /**
     * Built once from the common placements at construction; it supplies the sdkKey and zoneId
     * used by loadAd.
     */
    private val adapterPlacements: ApplovinPlacementData =
        ApplovinPlacementData.makeFrom(creationContext.common.placements)
    private val errorMapper: ApplovinErrorMapper = ApplovinErrorMapper()
    /**
     * The loaded ad waiting to be shown. adReceived sets it, and failedToReceiveAd, adDisplayed,
     * adHidden and cleanupAdapter clear it; the callbacks change it under synchronized(this).
     */
    private var appLovinAd: AppLovinAd? = null

    /******************************************************************************************************************/
    //region RewardedBaseAdAdapter instrumentation BEGIN
    /**********************************************************************************************************************/

    public override fun loadAd(activity: Activity) {
        log("loadAd() - Entry")

        // Privacy is configured on every load, ahead of SDK initialization and the ad request.
        applovinIbaConfigurator.setApplovinPrivacy(appServices)

        ApplovinInit.initialize(
            activity.applicationContext,
            sdkKey = adapterPlacements.sdkKey,
            isDevMode = appServices.developmentModeService.isDevMode,
            testAds = appServices.developmentModeService.showTestAds
        ) {
            // No return value is kept here; the ad reaches this adapter only through adReceived,
            // with this adapter as the load listener.
            ApplovinProxy.loadInterstitialAd(
                activity,
                adapterPlacements.zoneId,
                this@ApplovinRewardedInterstitialAdapter
            )
        }

        log("loadAd() - Exit")
    }

    override fun showAd(activity: Activity) {
        log("showAd() - Entry")
        // The null check uses the same lock as the callbacks that set and clear appLovinAd. When
        // nothing is loaded, the show fails with AD_NOT_READY and returns without calling the SDK.
        synchronized(this) {
            if (null == appLovinAd) {
                invokeAdShowFailed(
                    AdShowError(
                        AdAdapterShowErrors.AD_NOT_READY,
                        "Applovin not ready to show interstital ad."
                    )
                )
                log("showAd() - Exit")
                return
            }
        }
        // The Boolean result picks the branch: true reports shown at once, false reports a failure
        // with the OTHER error. The adapter fills all four listener arguments itself.
        if (
            ApplovinProxy.showInterstitialAd(
                activity,
                appLovinAd,
                this,
                this,
                this,
                this
            )
        ) {
            invokeAdShown()
        } else {
            log("AppLovinAd is null")
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.OTHER,
                    "Applovin interstital ad not set."
                )
            )
        }
        log("showAd() - Exit")
    }

    override fun cleanupAdapter() {
        log("cleanupAdapter() - Invoked")
        // After this, the next showAd fails with AD_NOT_READY until adReceived stores a new ad.
        appLovinAd = null
    }

    //endregion

    /******************************************************************************************************************/
    //region AppLovinAdLoadListener
    /**********************************************************************************************************************/

    override fun adReceived(appLovinAd: AppLovinAd) {
        log("adReceived() - Invoked")
        // Stored before invokeAdLoaded, so a showAd triggered from the load callback already sees
        // the ad.
        synchronized(this) { this.appLovinAd = appLovinAd }
        invokeAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        log("failedToReceiveAd() - Invoked")
        // Any earlier ad is discarded, so a failed reload leaves nothing to show.
        synchronized(this) { this.appLovinAd = null }
        invokeAdLoadFailed(errorMapper.mapError(errorCode.toString(), "Failed to receive ad."))
    }

    //endregion

    /******************************************************************************************************************/
    //region AppLovinAdVideoPlaybackListener
    /**********************************************************************************************************************/

    override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
        log("videoPlaybackBegan() - Invoked")
    }

    override fun videoPlaybackEnded(
        appLovinAd: AppLovinAd,
        percentViewed: Double,
        fullyWatched: Boolean
    ) {
        // Playback end, like its start, only logs and plays no part in completion here.
        log("videoPlaybackEnded() - Invoked")
    }

    //endregion

    /******************************************************************************************************************/
    //region AppLovinAdClickListener
    /**********************************************************************************************************************/

    override fun adClicked(appLovinAd: AppLovinAd) {
        log("adClicked() - Invoked")
        invokeAdClicked()
    }

    //endregion

    /******************************************************************************************************************/
    //region AppLovinAdDisplayListener
    /**********************************************************************************************************************/

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        log("adDisplayed() - Invoked")
        // Cleared as soon as display is reported, so a second showAd without a new load fails with
        // AD_NOT_READY.
        invokeAdShownCallback()
        synchronized(this) { this.appLovinAd = null }
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        log("adHidden() - Invoked")
        // Cleared here as well, so the ad is gone after a hide even if adDisplayed was not called.
        // Completion is then reported before dismissal, with no reward or playback check.
        synchronized(this) { this.appLovinAd = null }
        invokeAdCompleted()
        invokeAdDismissed(true)
    }

    //endregion

    /**********************************************************************************************************************/
    //region ApplovinRewardedInterstitialAdapter private implementation
    /**********************************************************************************************************************/

    private fun log(msg: String) {
        // Debug messages go to the applovin internal logger, prefixed with this class name.
        Timber.internal("applovin").d("[ApplovinRewardedInterstitialAdapter] $msg")
    }

    /**********************************************************************************************************************/
    //endregion
}
