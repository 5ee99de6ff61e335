/*
 * Adapts an external SDK's rewarded ad to header bidding by taking the winning bid from the
 * request's RTB context and handing its creative to the bidder proxy before the inherited rewarded
 * logic loads and shows the ad. The winning context is resolved once and cached, so loading,
 * scoring, showing, impression tracking and callback parameters all use the same bid. Loading
 * needs a creative. Showing checks the context, the creative and the bid's expiry again before the
 * parent class shows the ad.
 */
package com.elvelin.inventory.navidad.adapters.bidding

import android.app.Activity

import com.elvelin.inventory.api.adapter.BidderAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.external.ExternalAdapterCommons
import com.elvelin.inventory.navidad.adapters.external.ExternalRewardedAdapter
import com.elvelin.inventory.navidad.adapters.external.SdkStateConfigurator
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext

internal class ExternalBiddingRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    staticIntegration: Boolean,
    proxy: FullpageAdProviderProxy,
    private val bidderProxy: BidderAdProviderProxy,
    private val tracker: ImpressionTracking
) : ExternalRewardedAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher,
    staticIntegration,
    proxy
), RtbAdAdapter, RtbDataConsumerAdapter {
    /**
     * RTB payload from the creation context; it supplies the bidders map and the optional price
     * threshold.
     */
    private val payload = creationContext.rtb.adapterPayload
    /**
     * Kotlin lazy runs this on first access and caches the result, including null, so a
     * requestContext that is still null at that moment leaves this adapter with no winning context
     * for good.
     */
    override val winningContext: RtbContext? by lazy { requestContext?.getValidRtbContext(this) }
    override val rtbBidderPayloadMap get() = payload.bidders
    override val creativeApis get() = bidderProxy.creativeApi
    /**
     * Starts from an empty map, so if the initialization path never runs its block, the caller
     * gets an empty extension.
     */
    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any?>? {
        var result: Map<String, Any?>? = emptyMap()

        // Some SDKs must be initialized before they can provide impression extension data
        if (bidderProxy.initializeOnTokenCreation) {
            // The data call is passed as the trailing block, so it runs through the SDK
            // initialization path with legislation data built for this network and IBA placement.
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
                callback = callback
            ) {
                result = bidderProxy.getRtbImpressionExtensionData(activity)
            }
        } else {
            result = bidderProxy.getRtbImpressionExtensionData(activity)
        }

        return result
    }

    /**
     * Uses the winning bid's ad parameters when there is a winning context and it yields a map; in
     * every other case it falls back to the parent's parameters.
     */
    override fun getCallbackParameters(): Map<String, String> = winningContext?.let {
        winningContext?.winningBidAdParameters()
            ?: super.getCallbackParameters()
    } ?: super.getCallbackParameters()

    override fun invokeLoadedCallback() {
        // The score is the price of the first bid in the seat bid; it is null when there is no
        // context or no bid.
        score = winningContext?.seatBid?.bid?.firstOrNull()?.price
        invokeAdLoaded()
    }

    override fun invokeBidderImpressionCallback() {
        winningContext?.let {
            tracker.triggerImpressions(it)
        }
    }

    /**
     * The creative is stored on the bidder proxy before the parent load runs. Without a creative,
     * the parent load is skipped and a NO_FILL load failure is reported.
     */
    override fun loadAd(activity: Activity) {
        winningContext?.creative?.let {
            bidderProxy.creative = winningContext?.creative
            super.loadAd(activity)
        } ?: callback.adLoadFailed(
            AdRequestError(
                AdAdapterLoadErrors.NO_FILL,
                "HB rewarded missing load data"
            )
        )
    }

    /**
     * The first matching case wins: a missing context gives AD_NOT_READY, a missing creative gives
     * OTHER, and an expired bid gives AD_EXPIRED. Only a valid, unexpired bid reaches the parent's
     * show.
     */
    override fun showAd(activity: Activity) {
        when {
            winningContext == null -> {
                callback.adShowFailed(
                    AdShowError(
                        AdAdapterShowErrors.AD_NOT_READY,
                        "HB rewarded bid is not valid."
                    )
                )
            }

            winningContext?.creative == null -> {
                callback.adShowFailed(
                    AdShowError(
                        AdAdapterShowErrors.OTHER,
                        "HB rewarded missing creative."
                    )
                )
            }

            winningContext?.bidExpired() == true -> {
                invokeAdShowFailed(
                    AdShowError(
                        AdAdapterShowErrors.AD_EXPIRED,
                        "HB rewarded ad bid expiration reached."
                    )
                )
            }

            else -> super.showAd(activity)
        }
    }

    /**
     * The only entry is kvtT, set to the price threshold when one is present; for example, a
     * threshold of 1.5 gives {kvtT=1.5}, and no threshold gives an empty map.
     */
    override fun getAdapterParameters(): Map<String, Any?> {
        val parameters: MutableMap<String, Any?> = mutableMapOf()
        payload.priceThreshold?.let {
            parameters.put("kvtT", it)
        }
        return parameters
    }
}
