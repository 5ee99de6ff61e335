/*
 * Moshi models of one ad selector's config, read by generated adapters under short JSON keys. A
 * selector has optional durations, stop conditions, an optional block configuration and adapter
 * configs. Each block item in that configuration holds adapter configs of its own. Missing lists
 * default to empty, so filtering for active configs yields an empty list rather than failing.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.common.StopConditions
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration

/** One selector of an ad unit: its timeouts, stop conditions, blocks and adapter configs. */
@JsonClass(generateAdapter = true)
data class AdSelectorConfig(
    @Json(name = "bRFIS") val bannerRefreshInterval: Duration? = null,
    @Json(name = "bRIS") val bannerReloadInterval: Duration? = null,
    @Json(name = "sTS") val selectorTimeout: Duration? = null,
    @Json(name = "aLTS") val adapterLoadTimeout: Duration? = null,
    @Json(name = "sCs") val adStopCondition: List<StopConditions> = emptyList(),
    @Json(name = "bC") val blockConfiguration: BlockConfiguration? = null,
    @Json(name = "aAs") val adAdapterConfig: List<AdAdapterConfig> = emptyList(),
) {
    /** The adapter configs not switched off ("active": false), in config order. */
    val activeAdAdapterConfig: List<AdAdapterConfig>
        get() = adAdapterConfig.filter { it.active }
}

/**
 * A present bC may still lack aBC, which then reads as null rather than as an empty list.
 */
@JsonClass(generateAdapter = true)
data class BlockConfiguration(
    @Json(name = "aBC") val activeBlockConfig: List<BlockItemConfiguration>? = null,
)

@JsonClass(generateAdapter = true)
data class BlockItemConfiguration(
    @Json(name = "mBI") val mediationBlockId: String,
    @Json(name = "bII") val blockImplementationId: String,
    @Json(name = "aF") val adjustmentFactor: Double? = null,
    @Json(name = "aAs") val adAdapterConfig: List<AdAdapterConfig> = emptyList(),
) {
    /**
     * This is the same filter as the selector's: a block's inactive adapters are dropped and the
     * remaining ones keep their config order.
     */
    val activeAdAdapterConfig: List<AdAdapterConfig>
        get() = adAdapterConfig.filter { it.active }
}
