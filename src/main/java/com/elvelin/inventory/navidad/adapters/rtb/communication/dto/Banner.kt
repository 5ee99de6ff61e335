package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** OpenRTB banner object of an impression. */
@JsonClass(generateAdapter = true)
data class Banner(
    @Json(name = "w") val width: Int? = null,
    @Json(name = "h") val height: Int? = null,
    @Json(name = "pos") val position: Int? = null,
    @Json(name = "api") val api: List<Int>? = null,
)

/** OpenRTB video object of an impression. */
@JsonClass(generateAdapter = true)
data class Video(
    @Json(name = "w") val width: Int? = null,
    @Json(name = "h") val height: Int? = null,
    @Json(name = "pos") val position: Int? = null,
    @Json(name = "mimes") val mimes: List<String>? = null,
    @Json(name = "protocols") val protocols: List<Int>? = null,
    @Json(name = "api") val api: List<Int>? = null,
)
