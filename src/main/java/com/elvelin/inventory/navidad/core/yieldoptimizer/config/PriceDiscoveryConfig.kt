/*
 * Holds price discovery settings as an immutable value mapped to JSON under short keys. Only the
 * strategy and the ad call order are non-null, defaulting to FIXED and an empty list, while every
 * other setting defaults to null.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = true)
data class PriceDiscoveryConfig(
    @Json(name = "t") val type: PriceDiscoveryStrategy = PriceDiscoveryStrategy.FIXED,
    @Json(name = "aCO") val adCallOrder: List<String> = emptyList(),
    @Json(name = "sPs") val searchPoints: List<Double>? = null,
    @Json(name = "dP") val defaultPrice: BigDecimal? = null,
    @Json(name = "mWC") val maxWaterfallCalls: Int? = null,
    @Json(name = "pBF") val penaltyBoxForced: Boolean? = null,
    @Json(name = "hDC") val hybridDynamicConfig: HybridDynamicConfig? = null,
    @Json(name = "fHC") val fixedHybridConfig: FixedHybridConfig? = null,
    @Json(name = "uHC") val universalHybridConfig: UniversalHybridConfig? = null
)
