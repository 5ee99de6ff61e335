/*
 * Event data that the selection processors hand to the dispatcher's track* calls: the revenue
 * partner, prices and auction score of one request.
 */
package com.elvelin.inventory.navidad.core.adapters

data class AdAdapterCallbackDispatcherParams(
    val revenuePartner: String? = null,
    val priceFloor: Double? = null,
    val creativeId: String? = null,
    val campaignId: String? = null,
    val score: Double? = null,
    val scoreAdjustmentFactor: Double? = null,
    val responseType: String? = null,
    val nonZeroTailMediationScore: Double? = null,
    val tailMediationAdjustmentFactor: Double? = null,
    val tailMediationPricePrecision: String? = null,
    val tailMediationRevenue: String? = null,
    val tailMediationCreativeId: String? = null,
) {
    companion object {
        /** The partner, score and score factor the adapter holds for its current request. */
        fun makeFrom(adAdapter: AdAdapter): AdAdapterCallbackDispatcherParams =
            AdAdapterCallbackDispatcherParams(
                revenuePartner = adAdapter.requestContext?.revenuePartner,
                score = adAdapter.score,
                scoreAdjustmentFactor = adAdapter.adjustmentFactor,
            )
    }
}
