package com.elvelin.inventory.navidad.adapters.rtb.payloads

import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.Impression
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The RTB part of an adapter's config (its "ext"): the bidding server's URL, the bidders it may
 * answer with, an OpenRTB request template, and the price target and data sharing flag copied
 * from the config.
 */
@JsonClass(generateAdapter = true)
data class RtbAdapterPayload(
    @Json(name = "pT") val acPriceTarget: String? = null,
    @Json(name = "aDS") val dataSharingAllowed: Boolean = false,
    @Json(name = "bidders") val bidders: Map<String, RtbBidderPayload> = emptyMap(),
    @Json(name = "openRtbRequest") val openRtbRequest: OpenRtbRequestPayload? = null,
    /** The bidding server's endpoint that bid requests are posted to. */
    @Json(name = "serverUrl") val serverUrl: String? = null,
) {
    /** The price target as a number; a missing or unreadable target gives null. */
    val priceThreshold: Double?
        get() = acPriceTarget?.toDoubleOrNull()
}

/** The OpenRTB request template of a payload; only its impressions are read. */
@JsonClass(generateAdapter = true)
data class OpenRtbRequestPayload(
    @Json(name = "imp") val impressions: List<Impression>? = null,
)
