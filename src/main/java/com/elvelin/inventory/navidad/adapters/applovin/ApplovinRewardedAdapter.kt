/*
 * Serves rewarded video ads from the AppLovin SDK through the RewardedBaseAdAdapter contract,
 * acting as its own load, display, click, reward and playback listener. loadAd applies privacy
 * settings, initializes the SDK with the placement's key and requests an ad for the zone, keeping
 * the returned AppLovinIncentivizedInterstitial. The SDK answers through adReceived or
 * failedToReceiveAd, which report a load or a mapped load error. showAd resets two reward flags
 * and shows the held ad if it is ready. Later reward and playback callbacks set those flags, and
 * adHidden reads them to decide whether to report completion before the dismissal.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.app.Activity

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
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

class ApplovinRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val applovinIbaConfigurator: ApplovinIbaConfigurator
) :
    RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdRewardListener,
    AppLovinAdVideoPlaybackListener {

    /**
     * Reports CHILD_DIRECTED whenever the privacy service marks the user as child directed; the ==
     * true comparison means a false or null flag leaves the adapter enabled.
     */
    override val disabled: AdAdapter.DisableReason?
        get() {
            if (appServices.privacyService.isChildDirected == true) {
                return AdAdapter.DisableReason.CHILD_DIRECTED
            }
            return null
        }

    /**
     * Parsed once at construction from the common placements; loadAd reads its sdkKey and zoneId.
     */
    private val adapterPlacements: ApplovinPlacementData =
        ApplovinPlacementData.makeFrom(creationContext.common.placements)
    /**
     * Held between loadAd and showAd; it is assigned inside the initialization block in loadAd and
     * cleared by cleanupAdapter.
     */
    private var appLovinIncentivizedInterstitial: AppLovinIncentivizedInterstitial? = null
    private val errorMapper: ApplovinErrorMapper = ApplovinErrorMapper()
    /**
     * Set by videoPlaybackEnded and cleared by a -600 validation failure; together with gotReward
     * it gates invokeAdCompleted in adHidden.
     */
    private var isUserRewardVerified = false
    /**
     * Set only by userRewardVerified; showAd resets both flags each time it runs, so state from a
     * previous show cannot carry over.
     */
    private var gotReward = false

    /******************************************************************************************************************/
    //region RewardedBaseAdAdapter instrumentation BEGIN
    /**********************************************************************************************************************/

    override fun loadAd(activity: Activity) {
        log("loadAd() - Entry")
        // Privacy is configured first on every load, ahead of SDK initialization and the ad
        // request.
        applovinIbaConfigurator.setApplovinPrivacy(appServices)
        ApplovinInit.initialize(
            activity.applicationContext,
            sdkKey = adapterPlacements.sdkKey,
            isDevMode = appServices.developmentModeService.isDevMode,
            testAds = appServices.developmentModeService.showTestAds
        ) {
            // The ad request is issued from the block given to ApplovinInit.initialize, with this
            // adapter as the load listener, so the outcome comes back through adReceived or
            // failedToReceiveAd.
            appLovinIncentivizedInterstitial =
                ApplovinProxy.loadRewardedAd(activity, adapterPlacements.zoneId, this@ApplovinRewardedAdapter)
        }

        log("loadAd() - Exit")
    }

    override fun showAd(activity: Activity) {
        log("showAd() - Entry")

        // Completion is judged only from callbacks of this show; for example, a reward verified on
        // the previous ad must not complete the next one.
        isUserRewardVerified = false
        gotReward = false

        if (ApplovinProxy.isReadyRewardedAd(appLovinIncentivizedInterstitial)) {
            // The adapter fills all four listener arguments itself. invokeAdShown follows the
            // request straight away, while invokeAdShownCallback waits for the SDK's adDisplayed.
            ApplovinProxy.showRewardedAd(
                activity,
                appLovinIncentivizedInterstitial,
                this,
                this,
                this,
                this
            )
            invokeAdShown()
        } else {
            log("AppLovinIncentivizedInterstitial is null")
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "Applovin not ready to show rewarded ad."
                )
            )
        }
        log("showAd() - Exit")
    }

    /**
     * Only the held ad is dropped; the reward flags are left as they are until the next showAd
     * resets them.
     */
    override fun cleanupAdapter() {
        log("cleanupAdapter() - Invoked")
        appLovinIncentivizedInterstitial = null
    }

    //endregion

    /******************************************************************************************************************/
    //region AppLovinAdLoadListener
    /**********************************************************************************************************************/

    override fun adReceived(appLovinAd: AppLovinAd) {
        log("adReceived() - Invoked")
        invokeAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        log("failedToReceiveAd() - Invoked")
        // The integer code is turned into a string before mapping, and the mapped error carries a
        // fixed message.
        invokeAdLoadFailed(errorMapper.mapError(errorCode.toString(), "Failed to receive ad."))
    }

    //endregion

    /******************************************************************************************************************/
    //region AppLovinAdDisplayListener
    /**********************************************************************************************************************/

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        invokeAdShownCallback()
        log("adDisplayed() - Invoked")
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        log("adHidden() - Invoked")
        // Completion needs both flags. Reward verified plus playback ended gives completion then
        // dismissal. A reward with no playback end, or with a later -600 failure, gives only the
        // dismissal.
        if (gotReward && isUserRewardVerified) {
            invokeAdCompleted()
        }
        // Dismissal is reported on every hide, whether or not completion was reported first.
        invokeAdDismissed(true)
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
        log("videoPlaybackEnded() - Invoked")
        // Set regardless of percentViewed or fullyWatched, so any playback end counts toward the
        // completion check in adHidden.
        isUserRewardVerified = true
    }

    //endregion

    /******************************************************************************************************************/
    //region AppLovinAdRewardListener
    /**********************************************************************************************************************/

    override fun userRewardVerified(appLovinAd: AppLovinAd, map: Map<String, String>) {
        log("userRewardVerified() - Invoked")
        // The reward data map is not read; only the fact of verification is recorded.
        gotReward = true
    }

    /**
     * Over-quota and rejected rewards only log, so gotReward stays false and adHidden reports
     * dismissal without completion.
     */
    override fun userOverQuota(appLovinAd: AppLovinAd, map: Map<String, String>) {
        log("userOverQuota() - Invoked")
    }

    override fun userRewardRejected(appLovinAd: AppLovinAd, map: Map<String, String>) {
        log("userRewardRejected() - Invoked")
    }

    override fun validationRequestFailed(appLovinAd: AppLovinAd, i: Int) {
        // -600: the user closed the video before the reward was granted
        if (i == -600) {
            log("validationRequestFailed() - Error = UserClosedVideo")
            // Clears the playback flag, so a reward verified earlier in this show no longer leads
            // to completion in adHidden.
            isUserRewardVerified = false
        } else {
            // Any other code only logs and leaves both flags unchanged.
            log("validationRequestFailed() - Error = errorNum[$i]")
        }
    }

    //endregion

    /**********************************************************************************************************************/
    //region ApplovinRewardedAdapter private implementation
    /**********************************************************************************************************************/

    private fun log(msg: String) {
        // All messages go to the applovin internal logger at debug level, prefixed with the class
        // name.
        Timber.internal("applovin").d("[ApplovinRewardedAdapter] $msg")
    }

    /**********************************************************************************************************************/
    //endregion
}
