/*
 * One ad request: what a selector or the yield optimizer hands an adapter when it asks it to load.
 * It carries the selection it belongs to, the header-bidding contexts (bids) the adapter may
 * render, tail-mediation and floor data, the revenue data the adapter learns while loading, and
 * the timestamps the callback dispatcher measures latencies with.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.sirius.api.ValuationMethod
import java.math.BigDecimal

class RequestContext(
    val requestId: Int = 0,
    val selectionContext: SelectionContext,
    val requestIndex: Int,
    val adUnit: AdUnits,
    /** The request may carry header-bidding data (loader bids, impression extensions). */
    val supportsHeaderBidding: Boolean = false,
    /** Bids (RTB contexts) this request offers the adapter. */
    val rtbContexts: List<RtbContext>? = null,
    /** The processor records the request itself, so the adapter must not. */
    val skipAdRequestTracking: Boolean = false,
    /** The first of [rtbContexts] is a fresh parent and the others are its children (bids of other loaders). */
    val hasChildRtbContext: Boolean = false,
    /** The floor price of the block (or the yield optimizer's ad call) for this request. */
    val blockFloorPrice: Double? = null,
    /** Upper price bound computed by the yield optimizer for the ad call (micros), if any. */
    val computedCeil: Double? = null,
    /** The adapter keeps the config agent of its creation context instead of the request's. */
    val keepConfigAgent: Boolean = false,
    val adjustmentFactor: Double? = null,
    var tailMediationPartner: String? = null,
    val nonZeroTailMediationScore: Double? = null,
    val tailMediationAdjustmentFactor: Double? = null,
) {
    val selectionId: Long get() = selectionContext.selectionId
    val adSelectorId: String? get() = selectionContext.adSelectorId
    val customParameters: Map<String, Any>? get() = selectionContext.selectorControllerContext.customParameters

    /** Id of the yield optimizer's cacher that issued the request, null for selector requests. */
    var cacherId: String? = null
    var rtbImpressionExtension: Map<String, Any>? = null
    var rtbCreativeApis: List<CreativeApi>? = null
    var useSplitCallbackDispatcher: Boolean? = null
    var extraParams: Map<String, Any?>? = null

    var tailMediationPricePrecision: String? = null
    var tailMediationRevenue: String? = null
    var tailMediationCreativeId: String? = null

    /** The bid this request is about: the last context (a child bid when there is one). */
    val rtbContext: RtbContext? get() = rtbContexts?.lastOrNull()

    /** Revenue of the loaded ad as reported by its network (or its bid). */
    var revenueData: RevenueData? = null
    val revenuePartner: String? get() = revenueData?.partner
    val revenuePrice: BigDecimal? get() = revenueData?.revenue?.toBigDecimalOrNull()
    val valuationMethod: ValuationMethod? get() = when (revenueData?.precision) {
        "exact", PRECISION_RTB -> ValuationMethod.PRECISE
        "estimated" -> ValuationMethod.ESTIMATED
        "publisher_defined" -> ValuationMethod.PROVIDED
        else -> null
    }
    var valuationCurrency: String? = null

    /** Stores the revenue of a won bid and its currency: the price is a CPM, revenue is per impression. */
    fun setRevenueDataFromRtbContext(rtbContext: RtbContext?) {
        rtbContext ?: return
        revenueData = RevenueData(
            REVENUE_TYPE_RTB,
            rtbContext.price.toBigDecimal().movePointLeft(3).toPlainString(),
            PRECISION_RTB,
            rtbContext.eventData["revenuePartner"]?.takeIf { it.isNotEmpty() },
        )
        valuationCurrency = rtbContext.responseBody?.currency
    }

    /** Keeps the won bid's ad parameters as the request's extra params. */
    fun setExtraParamsFromRtbContext(rtbContext: RtbContext?) {
        rtbContext?.winningBidAdParameters()?.let { extraParams = it }
    }

    /** Time the request was made; the later stages take their time on first read. */
    val adRequestedTimestamp: Long = System.currentTimeMillis()
    val adLoadResolvedTimestamp: Long by lazy { System.currentTimeMillis() }
    val adShowResolvedTimestamp: Long by lazy { System.currentTimeMillis() }
    val adClickedTimestamp: Long get() = System.currentTimeMillis()
    val adRewardedTimestamp: Long by lazy { System.currentTimeMillis() }
    val adEndedTimestamp: Long by lazy { System.currentTimeMillis() }
    val adRetrievedTimestamp: Long by lazy { System.currentTimeMillis() }
    var adExpandedTimestamp: Long = 0L
    /** 0 until the loaded ad is stored. */
    var storedTimestamp: Long = 0L
        private set

    fun onAdResultStored() {
        storedTimestamp = System.currentTimeMillis()
    }

    data class RevenueData(
        val type: String,
        val revenue: String?,
        val precision: String?,
        val partner: String?,
    )

    private companion object {
        const val REVENUE_TYPE_RTB = "rtb"
        const val PRECISION_RTB = "rtb_bid"
    }
}

/**
 * A bid is valid for an adapter when it has no error, has not expired, has a positive price and,
 * if it names the adapters that may render it, names this one.
 */
fun isRtbBidValid(rtbContext: RtbContext, adAdapter: AdAdapter): Boolean =
    rtbContext.error == null && !rtbContext.bidExpired() && rtbContext.price > 0 &&
        rtbContext.bidder?.rendererIds?.contains(adAdapter.adProviderId) != false

@JvmName("isRtbBidValidExt")
fun RtbContext.isRtbBidValid(adAdapter: AdAdapter): Boolean = isRtbBidValid(this, adAdapter)

/** The last bid of this request that is valid for the adapter. */
fun RequestContext.getValidRtbContext(adAdapter: AdAdapter): RtbContext? =
    rtbContexts?.lastOrNull { isRtbBidValid(it, adAdapter) }
