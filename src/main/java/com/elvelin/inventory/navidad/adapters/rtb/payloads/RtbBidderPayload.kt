package com.elvelin.inventory.navidad.adapters.rtb.payloads

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One bidder of an RTB adapter, keyed by its seat name in [RtbAdapterPayload.bidders]: the ad
 * network behind it and the adapters (adProviderIds) that may render its bids.
 */
@JsonClass(generateAdapter = true)
data class RtbBidderPayload(
    @Json(name = "networkId") val networkId: String? = null,
    @Json(name = "rendererIds") val rendererIds: List<String>? = null,
)
