/*
 * Loads and shows a real-time-bidding banner through a renderer adapter and the RTB proxy. loadAd
 * picks an RTB context already on the request context, or, when there is none and no earlier
 * winner, runs a preload on a background task and then loads the creative on the main thread. The
 * creative load and render callbacks turn renderer events into the base adapter's loaded, failed,
 * shown, clicked and dismissed notifications. winningContext and the nullable renderer adapter are
 * shared state across these steps. cleanupAdapter clears the renderer, so any later load or show
 * fails with OTHER.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity
import android.content.Context
import android.view.View

import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.communication.payloadprovider.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.creative.CreativeSizesUtils
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeLoadCallback
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeRenderCallback
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.isRtbBidValid
import com.elvelin.inventory.navidad.logging.logger

internal class RtbBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy
) : BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    RtbAdAdapter, RtbDataConsumerAdapter, RtbCreativeLoadCallback, RtbCreativeRenderCallback {

    /**
     * Read from the creation context on every access rather than cached.
     */
    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload> get() = creationContext.rtb.adapterPayload.bidders

    /**
     * Written by loadAd or internalPreload before any creative load starts, so the creative load
     * callbacks and getAdView can read the chosen bid.
     */
    override var winningContext: RtbContext? = null
        private set

    /**
     * Nullable so cleanupAdapter can drop it; each use checks it for null first and reports a
     * failure when it is gone.
     */
    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter? = o7InventoryRendererAdapter

    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
        providerNetworkName = creationContext.common.adNetworkName
        adUnitId = creationContext.common.adUnit.id
    }

    /**
     * Exposes the RTB price threshold from the adapter payload under the key "kvtT".
     */
    override fun getAdapterParameters(): Map<String, Any?> = mapOfNotNull(
        "kvtT" to creationContext.rtb.adapterPayload.priceThreshold
    )

    /**
     * Cleans up the proxy first, then the renderer, and clears the field so later calls take the
     * "already cleaned up" paths.
     */
    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        o7InventoryRendererAdapter?.cleanUp()
        o7InventoryRendererAdapter = null
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")
        // A local snapshot of the request context keeps the value the same across the checks below
        // and the background preload.
        val requestContext = requestContext
        val rtbContexts = requestContext?.rtbContexts

        if (!rtbContexts.isNullOrEmpty()) {
            // Use the last RTB context whose bidder lists this adapter's provider as a renderer
            val rtbContext = rtbContexts.findLast { it.bidder?.rendererIds?.contains(adProviderId) ?: false }
            // Copied to a local so the null check and the loadCreative call use the same instance.
            val adapterBannerRendererAdapter = o7InventoryRendererAdapter
            // A null bidder or null rendererIds counts as no match, so findLast returns null and
            // the load fails with NO_FILL.
            if (adapterBannerRendererAdapter != null && rtbContext != null) {
                // Set before loadCreative so onCreativeLoadSuccess or onCreativeLoadFailure can
                // read this context when the proxy calls back.
                winningContext = rtbContext
                rtbProxy.loadCreative(adapterBannerRendererAdapter, rtbContext, activity, this)
            } else if (rtbContext == null) {
                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Failed to load ad for RTB renderer."))
            } else {
                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.OTHER, "O7InventoryRendererAdapter already cleaned up"))
            }
        } else {
            // A preload runs only while no winning context exists; once one is stored, even a
            // failed one, a repeat load with no request contexts fails with NO_FILL instead of
            // preloading again.
            if (winningContext == null) {
                // preLoad returns its RtbContext directly, so it runs on a worker task; the result
                // is handled back on the main thread.
                taskExecutorService.executeTask {
                    val rtbPreloadedContext = internalPreload(activity, requestContext)
                    taskExecutorService.executeTaskOnMainThread {
                        if (rtbPreloadedContext.error == null) {
                            // Even when the preload has no error, a bid that fails isRtbBidValid
                            // for this adapter is reported as NO_FILL.
                            if (rtbPreloadedContext.isRtbBidValid(this)) {
                                // Read again on the main thread, so a cleanup during the preload
                                // leads to the OTHER failure below.
                                val adapterBannerRendererAdapter = o7InventoryRendererAdapter
                                if (adapterBannerRendererAdapter != null) {
                                    rtbProxy.loadCreative(adapterBannerRendererAdapter, rtbPreloadedContext, activity, this)
                                }else {
                                    logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                                    invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.OTHER, "O7InventoryRendererAdapter already cleaned up"))
                                }
                            } else {
                                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Rtb winning context is null"))
                            }
                        } else {
                            logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                            // The preload's error message, code and domain are passed on, but the
                            // load error kind is always NO_FILL.
                            invokeAdLoadFailed(
                                AdRequestError(
                                    AdAdapterLoadErrors.NO_FILL,
                                    rtbPreloadedContext.error?.errorMessage,
                                    rtbPreloadedContext.error?.errorCode,
                                    rtbPreloadedContext.error?.errorDomain
                                )
                            )
                        }
                    }
                }
            } else {
                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Failed to load ad for RTB renderer."))
            }
        }
        logger().debug("loadAd() - Exit")
    }

    override fun onCreativeLoadSuccess() {

        logger().debug("onCreativeLoadSuccess() - Entry")
        // Revenue data from the winning bid is copied into the request context before listeners
        // hear that the ad loaded.
        requestContext?.setRevenueDataFromRtbContext(winningContext)
        invokeAdLoaded()
        logger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onCreativeLoadFailure(error: AdAdapterLoadErrors, errorMessage: String?) {
        logger().debug("onCreativeLoadFailure() - Entry")
        // On failure only the extra params from the winning context are copied, with no revenue
        // data.
        requestContext?.setExtraParamsFromRtbContext(winningContext)
        invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $errorMessage"))
        logger().debug("onCreativeLoadFailure() - Exit")
    }

    override fun getAdView(): View? {
        logger().debug("getAdView() - Entry")

        // Checks the winning context, then the renderer; either failure is reported through
        // onCreativeRenderFailure as a show error, and null is returned.
        if (winningContext == null) {
            onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "WinningContext null")
            return null
        }
        if (o7InventoryRendererAdapter == null) {
            onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "O7InventoryRendererAdapter already cleaned up")
            return null
        }

        // invokeAdShown fires when the view is handed out; the impression-style callback comes
        // separately from onCreativeRenderSuccess.
        val adView = o7InventoryRendererAdapter!!.getCreativeView(this)
        invokeAdShown()
        logger().debug("getAdView() - Exit")
        return adView
    }

    override fun onCreativeRenderSuccess() {
        logger().debug("onCreativeRenderSuccess() - Entry")
        // A successful render is what triggers invokeAdShownCallback, not getAdView.
        invokeAdShownCallback()
        logger().debug("onCreativeRenderSuccess() - Exit")
    }

    override fun onCreativeRenderFailure(adapterShowError: AdAdapterShowErrors, errorMessage: String) {
        logger().debug("onCreativeRenderFailure() - Entry")
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
        logger().debug("onCreativeRenderFailure() - Exit")
    }

    override fun onCreativeRenderClicked() {
        logger().debug("onCreativeRenderClicked() - Invoked")
        invokeAdClicked()
    }

    override fun onCreativeRenderClosed() {
        logger().debug("onCreativeRenderClosed() - Invoked")
        // A close from the creative is reported with false as the invokeAdDismissed argument.
        invokeAdDismissed(false)
    }

    /**
     * No creative APIs are declared for this banner adapter.
     */
    override val creativeApis: CreativeApi?
        get() = null

    override fun onCreativeRenderCompleted() {

    }

    /**
     * Builds a parameter provider from the request context's impression extension and creative
     * APIs, then asks the proxy for a banner-sized bid under this provider id. The returned
     * context is stored whether or not it carries an error.
     */
    private fun internalPreload(context: Context, requestContext: RequestContext?): RtbContext {

        logger().debug("internalPreload() - Entry")
        val rtbParameterProvider = RtbParameterProvider(
            appServices, adNetworkName, creationContext.common.isIba, requestContext?.rtbImpressionExtension, null, requestContext?.rtbCreativeApis
        )
        val rtbPreloadContext = rtbProxy.preLoad(
            context,
            AdTypes.BANNER,
            adNetworkName,
            creationContext.rtb.adapterPayload,
            CreativeSizesUtils.getBannerDipSize(),
            adProviderId,
            creationContext.common.factoryImpl,
            rtbParameterProvider,
            requestContext
        )

        // Stored before any check, so even an errored context counts as a winner and blocks a
        // later preload in loadAd.
        winningContext = rtbPreloadContext
        // Set the internal building block [AdAdapter]'s score with the RTB bid
        if (rtbPreloadContext.price > 0) {
            score = rtbPreloadContext.price
        }
        logger().debug("internalPreload() - Exit")
        return rtbPreloadContext
    }
}
