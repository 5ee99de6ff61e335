/*
 * The yield optimizer part of an ad unit's config (JSON key "yOC" of the ad unit): its ad calls,
 * the cacher settings and the price discovery strategy.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal
import kotlin.time.Duration

@JsonClass(generateAdapter = true)
data class YieldOptimizerConfig(
    @Json(name = "aCs") val adAdapterConfigs: List<AdCallConfig> = emptyList(),
    @Json(name = "cC") val cacherConfig: CacherConfig? = null,
    @Json(name = "pDC") val priceDiscoveryConfig: PriceDiscoveryConfig? = null,
)

/**
 * One ad call: the adapter it loads ([adCall] is its ad provider id) and, for the cacher, how it
 * is priced ([floorPrice] makes it a fixed call, else price discovery prices it), how long a
 * loaded ad may be kept ([maxAge]) and an optional price ceiling ([ceilMicros]).
 */
@JsonClass(generateAdapter = true)
data class AdCallConfig(
    @Json(name = "nI") val networkId: String = "",
    @Json(name = "aC") val adCall: String = "",
    @Json(name = "fI") val factoryImplementation: String = "",
    @Json(name = "fLs") val filterList: List<String>? = null,
    @Json(name = "p") val placement: Map<String, String>? = null,
    @Json(name = "ext") val ext: RtbAdapterPayload? = null,
    @Json(name = "vM") val valuationMethod: String? = null,
    @Json(name = "pT") val priceTarget: String? = null,
    @Json(name = "aDS") val isDataSharingAllowed: Boolean = false,
    @Json(name = "aT") val adapterType: AdAdapterType? = null,
    @Json(name = "aLTS") val adapterLoadTimeout: Duration? = null,
    @Json(name = "cCT") val creativeContentType: String? = null,
    @Json(name = "iBA") val isIba: Boolean = false,
    @Json(name = "fP") val floorPrice: BigDecimal? = null,
    @Json(name = "mAS") val maxAge: Duration? = null,
    @Json(name = "cM") val ceilMicros: Long? = null,
)

enum class PriceDiscoveryStrategy {
    /** GenericFixedPriceDiscovery: the ad calls in the configured order. */
    @Json(name = "fixed") FIXED,
    /** GenericDynamicPriceDiscovery: search points around the last known price. */
    @Json(name = "search") SEARCH,
    /** HybridDynamicPriceDiscovery: EMA, then Bayesian floors. */
    @Json(name = "hybrid") HYBRID,
    /** HybridFixedPriceDiscovery: hybrid prices snapped onto the fixed ad calls. */
    @Json(name = "hybridFixed") HYBRID_FIXED,
}

/** Settings of HybridDynamicPriceDiscovery; the keys are the ones of its event data. */
@JsonClass(generateAdapter = true)
data class HybridDynamicConfig(
    @Json(name = "cM") val coldMode: String? = null,
    @Json(name = "iP") val price: Double,
    @Json(name = "eA") val emaAlpha: Double = 0.3,
    @Json(name = "a") val adjustment: Double = 0.2,
    @Json(name = "fC") val nFloors: Int = 5,
    @Json(name = "sFP") val safeFloorPercent: Double = 0.5,
    @Json(name = "fTS") val nFillsSwitch: Int? = null,
    @Json(name = "tFRs") val targetFillRates: List<Double>? = null,
    @Json(name = "lR") val learningRate: Double = 0.1,
    @Json(name = "pS") val priorStrength: Double = 5.0,
    @Json(name = "oZT") val outlierZThreshold: Double? = null,
)

/** Settings of HybridFixedPriceDiscovery; its inner estimator is the config's hybrid dynamic config. */
@JsonClass(generateAdapter = true)
data class FixedHybridConfig(
    @Json(name = "snP") val snapPercent: Double = 0.1,
)

/** Settings of the universal hybrid selection (CallSelector); no strategy uses it yet. */
@JsonClass(generateAdapter = true)
data class UniversalHybridConfig(
    @Json(name = "sP") val snapPercent: Double = 0.1,
    @Json(name = "sPW") val snapPercentWide: Double = 0.2,
    @Json(name = "sD") val searchDepth: Int = 0,
)
