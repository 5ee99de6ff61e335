/*
 * Wraps an external network's interstitial adapter so it can serve a header-bidding win. The
 * winning RTB context, resolved lazily from the request context, supplies the creative, score,
 * callback parameters and impression tracking, while the parent adapter performs the network load
 * and show. A load goes through loadAd, which hands the winning creative to the bidder proxy
 * before delegating. A later showAd checks the same context again before delegating. Bid-time
 * impression data comes from getRtbImpressionExtension, which may first initialize the network
 * SDK. Every failure is reported through callbacks.
 */
package com.elvelin.inventory.navidad.adapters.bidding

import android.app.Activity

import com.elvelin.inventory.api.adapter.BidderAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.external.ExternalAdapterCommons
import com.elvelin.inventory.navidad.adapters.external.ExternalInterstitialAdapter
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

internal class ExternalBiddingInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    staticIntegration: Boolean,
    proxy: FullpageAdProviderProxy,
    internal val bidderProxy: BidderAdProviderProxy,
    private val tracker: ImpressionTracking
) : ExternalInterstitialAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher,
    staticIntegration,
    proxy
), RtbAdAdapter, RtbDataConsumerAdapter {

    /**
     * Taken from the creation context's rtb data at construction, so that data must be present
     * when the adapter is built. rtbBidderPayloadMap and getAdapterParameters both read it.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    /**
     * Computed on first access and then cached by lazy, including a null result. If requestContext
     * is null at that first access, the adapter has no winning context from then on.
     */
    override val winningContext: RtbContext? by lazy {
        requestContext?.getValidRtbContext(this)
    }

    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload>
        get() = payload.bidders

    override val creativeApis: CreativeApi
        get() = bidderProxy.creativeApi


    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any>? {
        // An empty map is the default result. It is returned unchanged when initialization does
        // not run the execute block before returning.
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
     * Falls back to the parent's parameters when there is no winning context or when it returns
     * null.
     */
    override fun getCallbackParameters(): Map<String, String>
        = winningContext?.winningBidAdParameters() ?: super.getCallbackParameters()

    override fun invokeLoadedCallback() {
        // Uses the first bid's price from the winning seat bid. A missing link or an empty bid
        // list leaves the score null. It must be assigned before invokeAdLoaded so that the
        // notification reports it.
        score = winningContext?.seatBid?.bid?.firstOrNull()?.price
        invokeAdLoaded()
    }

    override fun invokeBidderImpressionCallback() {
        // A missing winning context means no impressions are triggered.
        winningContext?.let(tracker::triggerImpressions)
    }

    override fun loadAd(activity: Activity) {
        // Covers both a missing context and a missing creative: either one reports NO_FILL and
        // skips the parent load.
        if (winningContext?.creative == null) {
            callback.adLoadFailed(
                AdRequestError(
                    AdAdapterLoadErrors.NO_FILL,
                    errorMessage = "HB interstitial missing load data"
                )
            )
            return
        }
        // The winning creative is given to the bidder proxy first, so it is set before
        // super.loadAd starts.
        bidderProxy.creative = winningContext?.creative
        super.loadAd(activity)
    }

    /**
     * Every branch returns Unit, and only the else branch reaches super.showAd. The order decides
     * which error is reported: a null context gives AD_NOT_READY, a missing creative gives OTHER,
     * and an expired bid gives AD_EXPIRED through invokeAdShowFailed. For example, a valid context
     * whose creative is null reports OTHER even if its bid has also expired.
     */
    override fun showAd(activity: Activity) = when {
        winningContext == null -> {
            callback.adShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "HB interstitial bid is not valid."
                )
            )
        }
        winningContext?.creative == null -> {
            callback.adShowFailed(AdShowError(AdAdapterShowErrors.OTHER, "HB interstitial missing creative."))
        }
        winningContext?.bidExpired() == true -> {
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_EXPIRED,
                    "HB interstitial ad bid expiration reached."
                )
            )
        }
        else -> super.showAd(activity)
    }

    /**
     * Returns a new map per call, with kvtT set only when priceThreshold is non-null; a threshold
     * of 3 yields {kvtT=3.0}, and no threshold yields an empty map.
     */
    override fun getAdapterParameters(): Map<String, Any> {
        return hashMapOf<String, Any>().apply {
            payload.priceThreshold?.let {
                this["kvtT"] = it.toDouble()
            }
        }
    }
}
