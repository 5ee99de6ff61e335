package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A creative of the in-house demand, read by [DspCreativeAdapterFactory] in one of two shapes. */
sealed class DspCreative {
    /** A news item: all fields are required, so another shape fails and falls to [DreamBubble]. */
    @JsonClass(generateAdapter = true)
    data class ManualNews(
        @Json(name = "title") val title: String,
        @Json(name = "imageUrl") val imageUrl: String,
        @Json(name = "clickUrl") val clickUrl: String,
    ) : DspCreative()

    @JsonClass(generateAdapter = true)
    data class DreamBubble(
        @Json(name = "imageUrl") val imageUrl: String? = null,
        @Json(name = "clickUrl") val clickUrl: String? = null,
    ) : DspCreative()
}
