/*
 * Holds one ad adapter's settings, parsed by a generated Moshi adapter from JSON with short keys.
 * Two lazy properties derive values from the optional ext payload: one adds this config's price
 * target and data sharing flag to it, the other reads the first impression's extension map. Each
 * is computed on first read and then kept.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration

/**
 * A key missing from the JSON takes the constructor default, so an absent p gives an empty map but
 * an explicit null for it gives null.
 */
@JsonClass(generateAdapter = true)
data class AdAdapterConfig(
    @Json(name = "aC") val acAdProviderId: String = "",
    @Json(name = "bRFIS") val acBannerRefreshTimeout: Duration? = null,
    @Json(name = "bRIS") val acBannerReloadTimeout: Duration? = null,
    @Json(name = "aLTS") val adapterLoadTimeout: Duration? = null,
    @Json(name = "aSTS") val adapterShowTimeout: Duration? = null,
    @Json(name = "ext") val ext: RtbAdapterPayload?,
    @Json(name = "fI") val acFactoryImplementation: String = "",
    @Json(name = "fLs") var acFilterList: List<String> = emptyList(),
    @Json(name = "fLPs") val customAgeSettings: Map<String, Map<String, String>>? = null,
    @Json(name = "iBA") val acIba: Boolean = false,
    @Json(name = "p") val acPlacements: Map<String, String>? = emptyMap(),
    @Json(name = "pT") val acPriceTarget: String? = null,
    @Json(name = "cCT") val creativeContentType: String? = null,
    @Json(name = "nI") val acSDKId: String = "",
    @Json(name = "aDS") val dataSharingAllowed: Boolean = false,
    @Json(name = "aT") val acAdapterType: AdAdapterType? = null,
    @Json(name = "s") val score: Double? = null,
    @Json(name = "eC") val expectedCPM: Double? = null,
    @Json(name = "vM") var valuationMethod: String? = null,
    @Json(name = "tMAF") var tailMediationAdjustmentFactor: Double? = null,
    @Json(name = "active") var active: Boolean = true,
    @Json(name = "aF") var adjustmentFactor: Double? = null,
) {
    /** The payload with the price target and data sharing flag of this config filled in. */
    val extWithAdditionalInfo: RtbAdapterPayload by lazy {
        // With ext present, copy keeps its other fields and overwrites only these two; with ext
        // null, a new payload carries just them.
        ext?.copy(
            acPriceTarget = acPriceTarget,
            dataSharingAllowed = dataSharingAllowed,
        ) ?: RtbAdapterPayload(
            acPriceTarget = acPriceTarget,
            dataSharingAllowed = dataSharingAllowed,
        )
    }

    /** Extension map of the first impression of the OpenRTB request, or an empty map. */
    val impressionExtension: Map<String, Any> by lazy {
        // Any missing link gives an empty map: no ext, no request, no impressions list, an empty
        // list or a null extension map.
        ext?.openRtbRequest
            ?.impressions
            ?.firstOrNull()
            ?.extensionMap
            .orEmpty()
    }
}
