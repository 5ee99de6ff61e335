/*
 * Loads and shows RTB interstitials. loadAd first looks for a bid in the shared request context's
 * RTB contexts. If there is none and no bid is held yet, it runs its own preload on a background
 * task and then loads the creative on the main thread. Creative load and render callbacks from
 * rtbProxy are turned into the base adapter's loaded, failed, shown, clicked and dismissed
 * notifications. winningContext and the renderer adapter are shared state across these steps.
 * loadAd must pick a winningContext before showAd can render it, and after cleanupAdapter the load
 * and show paths report OTHER errors instead of touching the renderer.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity
import android.content.Context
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
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.isRtbBidValid
import com.elvelin.inventory.navidad.logging.logger

/**
 * RTB interstitial adapter that preloads bids and loads and renders creatives through the RTB proxy.
 */
class RtbInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy
) :
    InterstitialBaseAdAdapter(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher
    ),
    RtbAdAdapter,
    RtbDataConsumerAdapter,
    RtbCreativeLoadCallback,
    RtbCreativeRenderCallback {

    /**
     * Written only inside this class, either from the shared pool in loadAd or by internalPreload.
     * showAd reads it for the expiry check, and the creative load callbacks copy revenue or extra
     * params from it.
     */
    override var winningContext: RtbContext? = null
        private set

    /**
     * Mutable copy of the constructor argument so that cleanupAdapter can drop it. Every later use
     * checks it for null before the `!!`.
     */
    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter? = o7InventoryRendererAdapter

    /**
     * Read once at construction; supplies the bidder map, the price threshold in
     * getAdapterParameters and the payload passed to rtbProxy.preLoad.
     */
    private val adapterPayload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload>
        get() = adapterPayload.bidders

    /**
     * Cleans up the proxy's creatives before the renderer itself, then forgets the renderer.
     */
    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        // Destroy previous creatives, if any.
        rtbProxy.cleanup()
        // Destroy previous renderers, if any.
        o7InventoryRendererAdapter?.cleanUp()
        // After this, loadAd and showAd take their "already cleaned up" branches rather than
        // reusing a destroyed renderer.
        o7InventoryRendererAdapter = null
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")
        val requestContext = requestContext
        val rtbContexts = requestContext?.rtbContexts
        // Three cases: shared contexts are present; none are present but this adapter already
        // holds a winningContext; or nothing is known yet and a fresh preload is run.
        if (!rtbContexts.isNullOrEmpty()) {
            // Check if ad is in request pool, if so, use it to fill request
            val rtbAdapterContext = rtbContexts.findLast {
                it.bidder?.rendererIds?.contains(adProviderId) == true
            }
            if (rtbAdapterContext != null && o7InventoryRendererAdapter != null) {
                winningContext = rtbAdapterContext
                rtbProxy.loadCreative(o7InventoryRendererAdapter!!, rtbAdapterContext, activity, this)
            } else if (rtbAdapterContext == null) {
                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(
                    AdRequestError(AdAdapterLoadErrors.NO_FILL, "Failed to load ad for RTB renderer.")
                )
            } else {
                // A matching bid exists but the renderer was already cleaned up, so this is
                // reported as OTHER rather than NO_FILL.
                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.OTHER, "O7InventoryRendererAdapter already cleaned up"))
            }
        } else if (winningContext != null) {
            logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
            invokeAdLoadFailed(
                AdRequestError(AdAdapterLoadErrors.NO_FILL, "Failed to load ad for RTB renderer.")
            )
        } else {
            // rtbProxy.preLoad returns its result synchronously, so it runs off the main thread.
            // The creative load and all failure callbacks are then posted back to the main thread.
            taskExecutorService.executeTask {
                // Loads the rtb ads into render
                val rtbContext = internalPreload(activity, requestContext)

                taskExecutorService.executeTaskOnMainThread {
                    // A preload error becomes NO_FILL carrying the error's message, code and
                    // domain.
                    if (rtbContext.error == null) {
                        // Now try to load the actual creative with the winning rtb context
                        if (isRtbBidValid(rtbContext, this@RtbInterstitialAdapter)) {
                            // Checked again here because cleanupAdapter may have run while the
                            // background preload was in progress.
                            if (o7InventoryRendererAdapter != null) {
                                rtbProxy.loadCreative(o7InventoryRendererAdapter!!, rtbContext, activity, this@RtbInterstitialAdapter)
                            } else {
                                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.OTHER, "O7InventoryRendererAdapter already cleaned up"))
                            }
                        } else {
                            // Reached when isRtbBidValid rejects the preloaded context for this
                            // adapter.
                            logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                            invokeAdLoadFailed(
                                AdRequestError(AdAdapterLoadErrors.NO_FILL, "Rtb winning context is null")
                            )
                        }
                    } else {
                        logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                        invokeAdLoadFailed(
                            AdRequestError(
                                AdAdapterLoadErrors.NO_FILL,
                                rtbContext.error?.errorMessage,
                                rtbContext.error?.errorCode,
                                rtbContext.error?.errorDomain
                            )
                        )
                    }
                }
            }
        }
        logger().debug("loadAd() - Exit")
    }

    override fun onCreativeLoadSuccess() {
        logger().debug("onCreativeLoadSuccess() - Entry")
        // Revenue data comes from winningContext: the bid of internalPreload or the one taken from
        // the shared request context.
        requestContext?.setRevenueDataFromRtbContext(winningContext)
        invokeAdLoaded()
        logger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onCreativeLoadFailure(error: AdAdapterLoadErrors, errorMessage: String?) {
        logger().debug("onCreativeLoadFailure() - Entry")
        // On failure only the extra params are copied from winningContext; revenue data is set
        // only on success.
        requestContext?.setExtraParamsFromRtbContext(winningContext)
        invokeAdLoadFailed(
            AdRequestError(error, "CreativeLoadFail - $errorMessage")
        )
        logger().debug("onCreativeLoadFailure() - Exit")
    }

    override fun showAd(activity: Activity) {
        logger().debug("showAd() - Entry")
        // showAd before any bid was picked goes through the render-failure path with OTHER.
        if (winningContext == null) {
            onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "WinningContext null")
            return
        }
        // Expiry is checked before the renderer, so an expired bid reports AD_EXPIRED even if the
        // renderer is gone.
        if (winningContext?.bidExpired() == true) {
            invokeAdShowFailed(
                AdShowError(AdAdapterShowErrors.AD_EXPIRED, "Rtb Interstitial ad bid expiration reached")
            )
            return
        } else if (o7InventoryRendererAdapter == null) {
            onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "O7InventoryRendererAdapter already cleaned up")
        } else {
            // invokeAdShown fires before renderCreative starts. The renderer's later success
            // triggers the separate invokeAdShownCallback in onCreativeRenderSuccess.
            invokeAdShown()
            rtbProxy.renderCreative(o7InventoryRendererAdapter!!, this)
        }
        logger().debug("showAd() - Exit")
    }

    override fun onCreativeRenderSuccess() {
        logger().debug("onCreativeRenderSuccess() - Entry")
        invokeAdShownCallback()
        logger().debug("onCreativeRenderSuccess() - Exit")
    }

    override fun onCreativeRenderFailure(adapterShowError: AdAdapterShowErrors, errorMessage: String) {
        logger().debug("onCreativeRenderFailure() - Entry")
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
        logger().debug("onCreativeRenderFailure() - Exit")
    }

    override fun onCreativeRenderClicked() {
        logger().debug("onCreativeRenderClicked() - Entry")
        invokeAdClicked()
        logger().debug("onCreativeRenderClicked() - Exit")
    }

    override fun onCreativeRenderClosed() {
        logger().debug("onCreativeRenderClosed() - Entry")
        // Closing the rendered creative is reported as a dismissal with the flag set to true.
        invokeAdDismissed(true)
        logger().debug("onCreativeRenderClosed() - Exit")
    }

    override fun onCreativeRenderCompleted() {
        // No-op for interstitials
    }

    /**
     * Reports the payload's price threshold under the key "kvtT".
     */
    override fun getAdapterParameters(): Map<String, Any> {
            return mapOfNotNull(
                "kvtT" to adapterPayload.priceThreshold
            )
        }

    /**
     * Builds the filter context from the network name and ad unit id of the creation context.
     */
    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
        providerNetworkName = creationContext.common.adNetworkName
        adUnitId = creationContext.common.adUnit.id
    }

    /**
     * Builds a parameter provider from app services, the network name, the isIba flag and the
     * request context's impression extension and creative APIs. These are null when there is no
     * request context. It then preloads a full-screen interstitial bid synchronously through
     * rtbProxy. loadAd calls it on a background task.
     */
    fun internalPreload(context: Context, requestContext: RequestContext?): RtbContext {
        logger().debug("internalPreload() - Entry")
        val requestParameterProvider = RtbParameterProvider(
            appServices,
            adNetworkName,
            creationContext.common.isIba,
            requestContext?.rtbImpressionExtension,
            null,
            requestContext?.rtbCreativeApis
        )
        // Loads the rtb ads into render
        val rtbContext = rtbProxy.preLoad(
            context,
            AdTypes.INTERSTITIAL,
            adNetworkName,
            adapterPayload,
            CreativeSizesUtils.getFullScreenDipSize(context),
            adProviderId,
            creationContext.common.factoryImpl,
            requestParameterProvider,
            requestContext
        )

        // Set the winning context to this shared instance
        winningContext = rtbContext
        // winningContext is assigned even when the preload reports an error, which is what sends a
        // repeated loadAd to the NO_FILL branch. score changes only for a positive price: a price
        // of 1.25 sets score to 1.25, while 0.0 leaves the previous score.
        if (rtbContext.price > 0.0) {
            score = rtbContext.price
        }
        logger().debug("internalPreload() - Exit")
        return rtbContext
    }

    /**
     * This adapter never reports creative APIs of its own.
     */
    override val creativeApis: CreativeApi?
        get() = null
}
