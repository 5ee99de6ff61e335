/*
 * Shows Applovin banners. loadAd applies privacy, initialises the SDK with the placement's key,
 * and in the init callback creates the banner view with this object as its load, display and click
 * listener. The listener callbacks turn SDK events into the base adapter's loaded, failed, shown,
 * dismissed and clicked notifications. cleanupAdapter destroys the view and bumps a counter, which
 * lets a late init callback see that it was superseded. The adapter is disabled for child-directed
 * traffic and reports its fetch count, stored count and caps for filtering.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.app.Activity
import android.content.Context
import android.view.View
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.applovin.payloads.ApplovinPayloadData
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.Debuggable
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.logging.logger

class ApplovinBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val applovinIbaConfigurator: ApplovinIbaConfigurator
) : BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdLoadListener, Debuggable {

    /**
     * Parsed once at construction; supplies the SDK key and zone id used by loadAd.
     */
    private val adapterPlacements = ApplovinPlacementData.makeFrom(creationContext.common.placements)

    override val disabled: AdAdapter.DisableReason?
        get () {
            // Only an explicit true disables the adapter; false or null leaves it enabled.
            return if (appServices.privacyService.isChildDirected == true) {
                AdAdapter.DisableReason.CHILD_DIRECTED
            } else {
                null
            }
        }

    /**
     * Set in loadAd's init callback, cleared by cleanupAdapter, and read by adReceived and
     * getAdView.
     */
    private var bannerAdView: AppLovinAdView? = null

    /**
     * Volatile so the comparison in the init callback sees the latest increment from
     * cleanupAdapter, even across threads.
     */
    @Volatile
    private var cleanupCount = 0

    /**
     * Of the payload, only maxCap is used, in getFilterContext.
     */
    private val adapterPayload: ApplovinPayloadData = ApplovinPayloadData.makeFrom(creationContext.common.payload)

    private val errorMapper = ApplovinErrorMapper()

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")
        // Privacy is applied before the base load bookkeeping and before SDK initialisation.
        applovinIbaConfigurator.setApplovinPrivacy(appServices)
        super.loadAd(activity)

        // Snapshot of the cleanup counter. If cleanup runs before init completes, say 0 here and 1
        // in the callback, the callback returns without creating a view.
        val cleanupCountAtLoad = cleanupCount
        ApplovinInit.initialize(activity.applicationContext,
            adapterPlacements.sdkKey,
            appServices.developmentModeService.isDevMode,
            appServices.developmentModeService.showTestAds) { appLovinSdk ->
            if (cleanupCountAtLoad != cleanupCount) {
                return@initialize
            }
            // The returned view is kept so adReceived can render into it and cleanupAdapter can
            // destroy it.
            bannerAdView = ApplovinProxy.loadBannerAd(activity,
                appLovinSdk,
                adapterPlacements.zoneId,
                this,
                this,
                this)
        }
        logger().debug("loadAd() - Exit")
    }

    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Invoked")
        // Incremented before destroying, so any pending init callback already sees a changed
        // count.
        cleanupCount++
        if (bannerAdView != null) {
            bannerAdView?.destroy()
            bannerAdView = null
        }
    }

    override fun getAdView(): View? {
        logger().debug("getAdView() - Entry")
        // Shown is reported here only when the SDK says the banner is ready. The view, possibly
        // null, is returned either way.
        if (ApplovinProxy.isBannerReady(bannerAdView)) {
            invokeAdShown()
        }
        logger().debug("getAdView() - Exit")
        return bannerAdView
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        logger().debug("adDisplayed() - Invoked")
        // Display is reported through invokeAdShownCallback, apart from the invokeAdShown call in
        // getAdView.
        invokeAdShownCallback()
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        logger().debug("adHidden() - Invoked")
        // A hidden banner is reported as a dismissal with false.
        invokeAdDismissed(false)
    }

    override fun adReceived(appLovinAd: AppLovinAd) {
        logger().debug("adReceived() - Invoked")
        // The received ad is rendered into the view from loadAd before loaded is reported. If that
        // view is null, the !! throws NullPointerException.
        ApplovinProxy.bannerRenderAd(bannerAdView!!, appLovinAd)
        invokeAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        logger().debug("failedToReceiveAd(Error - $errorCode) - Invoked")
        synchronized(this) {
            // The integer code is handed to the mapper as a string with a fixed message, while
            // holding this adapter's monitor.
            invokeAdLoadFailed(errorMapper.mapError(errorCode.toString(), "Failed to receive ad."))
        }
    }

    override fun adClicked(appLovinAd: AppLovinAd) {
        logger().debug("adClicked() - Invoked")
        invokeAdClicked()
    }

    override fun setTestMode(context: Context) {
        // Test mode only turns on the SDK's verbose logging.
        AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
    }

    override fun getFilterContext(): AdapterFilterContext {
        // Filters get the fetch calls so far, the network name, the unit id, the stored count
        // against STORAGE_CAP, and the payload's maxCap.
        return adapterFilterContext {
            loadCount = numOfFetchCalls.get()
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
            storageCount = this@ApplovinBannerAdapter.storageCount
            storageCap = STORAGE_CAP
            maxCap = adapterPayload.maxCap
        }
    }

    // No debug menu for this adapter.
    override fun openDebugMenu(context: Context) {
    }

    companion object {
        /**
         * Cap on stored banners reported to filters as storageCap.
         */
        private const val STORAGE_CAP = 1
    }
}
