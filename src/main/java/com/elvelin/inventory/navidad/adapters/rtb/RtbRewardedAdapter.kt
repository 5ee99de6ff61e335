/*
 * Loads and shows a rewarded ad backed by a real-time bid. The bid comes from contexts already
 * attached to the request, or from internalPreload run on a background task. The creative is
 * loaded and rendered through rtbProxy into the renderer adapter, and the creative callbacks are
 * turned into the base class invoke* events. winningContext is set during loading and read by
 * showAd and the load callbacks. o7InventoryRendererAdapter is cleared by cleanupAdapter, after
 * which load and show report OTHER errors. showAd depends on a prior loadAd having set
 * winningContext and loaded the creative.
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
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.isRtbBidValid
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

internal class RtbRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    RtbAdAdapter, RtbCreativeLoadCallback, RtbDataConsumerAdapter, RtbCreativeRenderCallback {

    private val adapterPayload: RtbAdapterPayload = creationContext.rtb.adapterPayload
    private val adAdapterFactoryImplementation: AdAdapterFactoryImpls = creationContext.common.factoryImpl
    /**
     * Null until loadAd picks a preloaded context or internalPreload stores its result; showAd
     * fails with OTHER while it is null.
     */
    override var winningContext: RtbContext? = null
        private set

    /**
     * Re-read from the payload on every access rather than copied at construction.
     */
    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload> get() = adapterPayload.bidders
    override val creativeApis: CreativeApi? get() = null

    /**
     * Nulling the renderer afterwards is what makes later loadAd and showAd calls fail with
     * "already cleaned up" instead of using a released renderer.
     */
    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        o7InventoryRendererAdapter?.cleanUp()
        o7InventoryRendererAdapter = null
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")
        // Local copy so the same request context is used in the checks below and inside the
        // background task.
        val requestContext = requestContext
        val rtbContexts = requestContext?.rtbContexts
        // A context preloaded on the request becomes this adapter's winningContext.
        if (!rtbContexts.isNullOrEmpty()) {
            // Latest RTB context whose bidder can be rendered by this provider
            val winningContextFromPreload = rtbContexts.lastOrNull {
                // A bidder or rendererIds of null yields null, which is not true, so that context
                // is skipped; for contexts A(ids p1), B(ids p2), C(ids p1) and adProviderId p1, C
                // is chosen.
                it.bidder?.rendererIds?.contains(adProviderId) == true
            }
            // Copied into a local so the null check holds for the call below even though the
            // property is a var.
            val renderer = o7InventoryRendererAdapter
            if (renderer != null && winningContextFromPreload != null) {
                winningContext = winningContextFromPreload
                rtbProxy.loadCreative(renderer, winningContextFromPreload, activity, this)
            } else if (winningContextFromPreload == null) {
                // No preloaded context can be rendered by this provider, so the load is reported
                // as NO_FILL.
                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Failed to load ad for RTB renderer."))
            } else {
                // A matching context exists but the renderer is gone; winningContext is left unset
                // and the failure is OTHER, not NO_FILL.
                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.OTHER, "O7InventoryRendererAdapter already cleaned up"))
            }
        } else if (winningContext == null) {
            // No preloaded contexts and no earlier bid: internalPreload runs via executeTask, and
            // the result is handled back on the main thread where the creative load and callbacks
            // happen.
            taskExecutorService.executeTask {
                val requestContext = internalPreload(activity, requestContext)
                taskExecutorService.executeTaskOnMainThread {
                    if (requestContext.error == null) {
                        // A preload without error can still carry a bid that isRtbBidValid rejects
                        // for this adapter, which is reported as NO_FILL.
                        if (requestContext.isRtbBidValid(this)) {
                            val renderer = o7InventoryRendererAdapter
                            if (renderer != null) {
                                rtbProxy.loadCreative(renderer, requestContext, activity, this)
                            } else {
                                logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                                invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.OTHER, "O7InventoryRendererAdapter already cleaned up"))
                            }
                        } else {
                            logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                            invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Rtb winning context is null"))
                        }
                    } else {
                        logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
                        // Whatever the preload error was, it is reported as NO_FILL with its
                        // message, code and domain passed through.
                        val error = requestContext.error
                        invokeAdLoadFailed(
                            AdRequestError(
                                AdAdapterLoadErrors.NO_FILL,
                                error?.errorMessage,
                                error?.errorCode,
                                error?.errorDomain
                            )
                        )
                    }
                }
            }
        } else {
            // winningContext already set by an earlier load, and no preloaded contexts exist, so a
            // repeated load on this instance is refused as NO_FILL.
            logger().debug("Preload failed for $adProviderId and network: $adNetworkName")
            invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Failed to load ad for RTB renderer."))
        }
        // Logged before the background preload path has finished, so it does not mark the end of
        // loading.
        logger().debug("loadAd() - Exit")
    }

    override fun onCreativeLoadSuccess() {
        logger().debug("onCreativeLoadSuccess() - Entry")
        // Revenue data from the chosen bid is copied to the request context before the ad is
        // reported as loaded.
        requestContext?.let { requestContext ->
            requestContext.setRevenueDataFromRtbContext(winningContext)
        }
        invokeAdLoaded()
        logger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onCreativeLoadFailure(error: AdAdapterLoadErrors, errorMessage: String?) {
        logger().debug("onCreativeLoadFailure() - Entry")
        // On failure only the extra params, not revenue data, are copied from the bid.
        requestContext?.let { requestContext ->
            requestContext.setExtraParamsFromRtbContext(winningContext)
        }
        // A null errorMessage becomes the text "null" in this string.
        invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $errorMessage"))
        logger().debug("onCreativeLoadFailure() - Exit")
    }

    /**
     * Checks run in order: missing bid, expired bid, missing renderer. The expired case goes
     * straight to invokeAdShowFailed with AD_EXPIRED, while the others go through
     * onCreativeRenderFailure with OTHER.
     */
    override fun showAd(activity: Activity) {
        logger().debug("showAd() - Entry")
        val winningContext = winningContext
        if (winningContext == null) {
            onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "WinningContext null")
            return
        }
        if (winningContext.bidExpired()) {
            invokeAdShowFailed(AdShowError(AdAdapterShowErrors.AD_EXPIRED, "Rtb Interstitial ad bid expiration reached"))
            return
        }
        if (o7InventoryRendererAdapter == null) {
            onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "O7InventoryRendererAdapter already cleaned up")
            return
        }
        // invokeAdShown is reported before rendering starts; the render callbacks report the
        // actual display, failures, clicks, closing and completion afterwards.
        invokeAdShown()
        // Non-null here because of the check just above.
        rtbProxy.renderCreative(o7InventoryRendererAdapter!!, this)
        logger().debug("showAd() - Exit")
    }

    override fun onCreativeRenderSuccess() {
        logger().debug("onCreativeRenderSuccess() - Entry")
        // Fired when the renderer confirms display, separately from invokeAdShown in showAd.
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
        invokeAdDismissed(true)
        logger().debug("onCreativeRenderClosed() - Exit")
    }

    override fun onCreativeRenderCompleted() {
        logger().debug("onCreativeRenderCompleted() - Entry")
        // Completion of the rendered creative is forwarded as the rewarded completion event.
        invokeAdCompleted()
        logger().debug("onCreativeRenderCompleted() - Exit")
    }

    /**
     * Exposes the payload's priceThreshold under the key "kvtT".
     */
    override fun getAdapterParameters() = mapOfNotNull(
        "kvtT" to adapterPayload.priceThreshold,
    )

    /**
     * Filtering uses the network name and ad unit id from the creation context.
     */
    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
        }

    /**
     * Builds the bid request parameters from the request's impression extension and creative APIs,
     * which are null when there is no request context. It then asks rtbProxy for a REWARDED bid
     * sized to the full-screen dip size. winningContext is stored even when the result carries an
     * error, so a later loadAd without preloaded contexts goes to the NO_FILL branch.
     */
    private fun internalPreload(context: Context, requestContext: RequestContext?): RtbContext {
        logger().debug("internalPreload() - Entry")
        val paramProvider = RtbParameterProvider(
            appServices,
            this.adNetworkName,
            creationContext.common.isIba,
            requestContext?.rtbImpressionExtension,
            null,
            requestContext?.rtbCreativeApis
        )
        val winningContextTemp = rtbProxy.preLoad(
            context,
            AdTypes.REWARDED,
            adNetworkName,
            adapterPayload,
            CreativeSizesUtils.getFullScreenDipSize(context),
            adProviderId,
            adAdapterFactoryImplementation,
            paramProvider,
            requestContext
        )
        winningContext = winningContextTemp
        // Score is only overwritten by a positive price; for example a price of 1.25 sets score to
        // 1.25, while 0.0 leaves the previous score unchanged.
        if (winningContextTemp.price > 0.00) {
            score = winningContextTemp.price
        }
        logger().debug("internalPreload() - Exit")
        return winningContextTemp
    }
}
