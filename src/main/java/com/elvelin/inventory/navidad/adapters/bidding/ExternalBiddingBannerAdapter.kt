/*
 * Wraps an external network's banner adapter so it can serve a header-bidding win. The lazily
 * resolved winning RTB context supplies the creative, the price score, the callback parameters and
 * the impression tracking, while the parent adapter does the network load and view creation.
 * Control runs through loadAd, which pushes the winning creative into the bidder proxy before
 * delegating, and then through getAdView, which checks the context again before delegating.
 * getRtbImpressionExtension is the bid-time hook and may first initialize the network SDK.
 * Validation failures are reported through callbacks, not thrown.
 */
package com.elvelin.inventory.navidad.adapters.bidding

import android.app.Activity
import android.view.View

import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.BidderAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.external.ExternalAdapterCommons
import com.elvelin.inventory.navidad.adapters.external.ExternalBannerAdapter
import com.elvelin.inventory.navidad.adapters.external.SdkStateConfigurator
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext

internal class ExternalBiddingBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    staticIntegration: Boolean,
    proxy: BannerAdProviderProxy,
    internal val bidderProxy: BidderAdProviderProxy,
    private val payload: RtbAdapterPayload,
    private val tracker: ImpressionTracking
) : ExternalBannerAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher,
    staticIntegration,
    proxy
), RtbAdAdapter, RtbDataConsumerAdapter {

    /**
     * Resolved once, on first access, from requestContext. Because lazy caches its result, a null
     * requestContext at that moment leaves this null for the adapter's lifetime, and load, view,
     * score and tracking all see that same value.
     */
    override val winningContext: RtbContext? by lazy {
        requestContext?.getValidRtbContext(this)
    }

    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload>
        get() = payload.bidders

    override val creativeApis: CreativeApi
        get() = bidderProxy.creativeApi

    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any>? {
        // Starts as an empty map. If the execute block has not run by the time
        // initializeAndExecute returns, callers get an empty map, not null; only the bidder proxy
        // can return null.
        var metadata: Map<String, Any>? = emptyMap()

        if (bidderProxy.initializeOnTokenCreation) {
            // Network SDK must be initialized before the bidder can produce impression data
            ExternalAdapterCommons.initializeAndExecute(
                activity = activity,
                adapter = proxy,
                adNetwork = adNetworkName,
                data = SdkStateConfigurator.getLegislationData(
                    name = adNetworkName,
                    ibaPlacement = ibaPlacement,
                    legislationService = appServices.legislationService
                ),
                legalService = appServices.legislationService,
                callback = callback,
                onExecute = {
                    metadata = bidderProxy.getRtbImpressionExtensionData(activity)
                }
            )
        } else {
            metadata = bidderProxy.getRtbImpressionExtensionData(activity)
        }

        return metadata
    }

    /**
     * Winning-bid parameters take priority. The parent's parameters are used when there is no
     * winning context or when it yields null.
     */
    override fun getCallbackParameters(): Map<String, String>
        = winningContext?.winningBidAdParameters() ?: super.getCallbackParameters()

    override fun invokeLoadedCallback() {
        // The score is the price of the first bid in the winning seat bid. It is null when the
        // context, seat bid or bid list is missing or empty, and it is set before invokeAdLoaded
        // so the loaded notification already carries it.
        score = winningContext?.seatBid?.bid?.firstOrNull()?.price
        invokeAdLoaded()
    }

    override fun invokeBidderImpressionCallback() {
        // Does nothing when there is no winning context.
        winningContext?.let(tracker::triggerImpressions)
    }

    override fun loadAd(activity: Activity) {
        // A null context and a context without a creative both fail here as NO_FILL, and the
        // parent load is never started.
        if (winningContext?.creative == null) {
            callback.adLoadFailed(
                AdRequestError(AdAdapterLoadErrors.NO_FILL, errorMessage = "HB banner missing load data")
            )
            return
        }
        // Copied onto the bidder proxy before delegating, so it is already in place when the
        // parent load runs.
        bidderProxy.creative = winningContext?.creative
        super.loadAd(activity)
    }

    /**
     * The checks run in order and the first match wins: no context gives AD_NOT_READY, no creative
     * gives OTHER, and an expired bid gives AD_EXPIRED; each of these returns null. For example, a
     * context with a creative whose bidExpired() is true reaches the third branch. Expiry is
     * reported through invokeAdShowFailed, while the first two go straight to
     * callback.adShowFailed.
     */
    override fun getAdView(): View? = when {
        winningContext == null -> {
            callback.adShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "HB banner bid is not valid."
                )
            )
            null
        }
        winningContext?.creative == null -> {
            callback.adShowFailed(AdShowError(AdAdapterShowErrors.OTHER, "HB banner missing creative."))
            null
        }
        winningContext?.bidExpired() == true -> {
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_EXPIRED,
                    "HB banner ad bid expiration reached."
                )
            )
            null
        }
        else -> super.getAdView()
    }

    /**
     * Builds a fresh map on each call. It is empty when the payload has no price threshold;
     * otherwise it holds one entry under kvtT converted to Double, so a threshold of 2 gives
     * {kvtT=2.0}.
     */
    override fun getAdapterParameters(): Map<String, Any> {
        return hashMapOf<String, Any>().apply {
            payload.priceThreshold?.let {
                this["kvtT"] = it.toDouble()
            }
        }
    }
}
