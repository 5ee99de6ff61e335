/*
 * Fills a banner slot from real-time-bidding results by picking a matching RTB context, loading
 * its creative through the RtbProxy and relaying the outcome. loadAd chooses the context, sets its
 * price as the score and hands the renderer adapter to the proxy. The proxy answers through the
 * creative load callbacks, which record revenue data and report loaded or failed. Once the view is
 * taken, render callbacks map onto shown, failed, clicked, dismissed, expanded and collapsed
 * events. cleanupAdapter clears the renderer, so a later loadAd reports an OTHER failure instead
 * of loading.
 */
package com.elvelin.inventory.navidad.adapters.rtb.renderers

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.RtbProxy
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeLoadCallback
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeRenderCallback
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext
import com.elvelin.inventory.navidad.logging.logger

class RtbRendererBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy
) : RtbDataConsumerAdapter, RtbCreativeLoadCallback, RtbCreativeRenderCallback,
    BannerBaseAdAdapter(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher
    ) {

    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        // The proxy is cleaned first, then the renderer is cleaned and set to null, which sends
        // later loadAd calls into the "already cleaned up" failure branch.
        rtbProxy.cleanup()
        o7InventoryRendererAdapter?.cleanUp()
        o7InventoryRendererAdapter = null
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")
        val requestContext = requestContext
        // findLast takes the last match, so with contexts A and B both listing this provider id
        // among their renderer ids, B is used. A null request context or no match gives null and a
        // NO_FILL failure.
        val rtbContextFound = requestContext?.rtbContexts?.findLast {
            it.bidder?.rendererIds?.contains(adProviderId) == true
        }

        if (rtbContextFound != null) {
            // A price of zero or less leaves the current score unchanged.
            if (rtbContextFound.price > 0) {
                score = rtbContextFound.price
            }
            // This adapter is passed as the load callback, so the result arrives in
            // onCreativeLoadSuccess or onCreativeLoadFailure rather than being returned here.
            o7InventoryRendererAdapter?.run {
                rtbProxy.loadCreative(this, rtbContextFound, activity, this@RtbRendererBannerAdapter)
            } ?: run {
                logger().debug("Load failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(
                    AdRequestError(
                        AdAdapterLoadErrors.OTHER,
                        "O7InventoryRendererAdapter already cleaned up"
                    )
                )
            }
        } else {
            logger().debug("Load failed for $adProviderId and network: $adNetworkName")
            invokeAdLoadFailed(
                AdRequestError(
                    AdAdapterLoadErrors.NO_FILL,
                    "Failed to load ad for RTB renderer."
                )
            )
        }
        logger().debug("loadAd() - Exit")
    }

    override fun onCreativeLoadSuccess() {
        logger().debug("onCreativeLoadSuccess() - Entry")
        // Revenue data is stored before invokeAdLoaded, so it is already in place when the load is
        // reported. It is skipped when there is no request context.
        requestContext?.run {
            setRevenueDataFromRtbContext(getValidRtbContext(this@RtbRendererBannerAdapter))
        }
        invokeAdLoaded()
        logger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onCreativeLoadFailure(error: AdAdapterLoadErrors, errorMessage: String?) {
        logger().debug("onCreativeLoadFailure() - Entry")
        invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $errorMessage"))
        logger().debug("onCreativeLoadFailure() - Exit")
    }

    override val creativeApis: CreativeApi? = null

    override fun getAdView(): View? {
        logger().debug("getAdView() - Entry")
        if (o7InventoryRendererAdapter == null) {
            onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "O7InventoryRendererAdapter already cleaned up")
            return null
        }
        val adView = o7InventoryRendererAdapter!!.getCreativeView(this)
        // Shown is reported as soon as the view is handed out. The separate shown callback comes
        // later from onCreativeRenderSuccess.
        invokeAdShown()
        logger().debug("getAdView() - Exit")
        return adView
    }

    override fun onCreativeRenderSuccess() {
        invokeAdShownCallback()
    }

    override fun onCreativeRenderCompleted() {
    }

    override fun onCreativeRenderFailure(
        adapterShowError: AdAdapterShowErrors,
        errorMessage: String
    ) {
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
    }

    override fun onCreativeRenderClicked() {
        logger().debug("onCreativeRenderClicked() - Invoked")
        invokeAdClicked()
    }

    override fun onCreativeRenderClosed() {
        logger().debug("onCreativeRenderClosed() - Invoked")
        // A close from the creative is reported as a dismissal, passing false.
        invokeAdDismissed(false)
    }

    override fun onCreativeRenderExpanded() {
        logger().debug("onCreativeRenderExpanded() - Invoked")
        invokeAdExpanded()
    }

    override fun onCreativeRenderCollapsed() {
        logger().debug("onCreativeRenderCollapsed() - Invoked")
        invokeAdCollapsed()
    }

    /**
     * The getter builds a fresh filter context on each read from the creation context's network
     * name and ad unit id.
     */
    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
        }

    override fun getCallbackParameters(): Map<String, String> {
        // Uses the winning bid's ad parameters when a request context and its RTB context exist,
        // and otherwise falls back to the base class parameters.
        return requestContext
            ?.run { rtbContext?.winningBidAdParameters() }
            ?: super.getCallbackParameters()
    }

    override fun getAdapterParameters(): Map<String, Any> {
        // Exposes the RTB payload's price threshold under the key kvtT.
        return mapOfNotNull(
            "kvtT" to creationContext.rtb.adapterPayload.priceThreshold
        )
    }
}
