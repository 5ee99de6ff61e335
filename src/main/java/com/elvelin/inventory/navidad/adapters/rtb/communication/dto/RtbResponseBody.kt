package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.ToJson

/** The RTB server's 200 answer: an OpenRTB bid response and the server's notification data. */
@JsonClass(generateAdapter = true)
data class RtbResponseBody(
    @Json(name = "id") val id: String? = null,
    @Json(name = "seatbid") val seatBid: List<SeatBid>? = null,
    @Json(name = "cur") val currency: String? = null,
    @Json(name = "ext") val ext: RtbResponseExt? = null,
)

@JsonClass(generateAdapter = true)
data class SeatBid(
    @Json(name = "bid") val bid: List<Bid>? = null,
    @Json(name = "seat") val seat: String? = null,
)

@JsonClass(generateAdapter = true)
data class Bid(
    @Json(name = "id") val id: String? = null,
    @Json(name = "impid") val impId: String? = null,
    @Json(name = "price") val price: Double? = null,
    /** The creative markup (HTML/MRAID or VAST); when absent it is fetched from [nurl]. */
    @Json(name = "adm") val adm: String? = null,
    @Json(name = "nurl") val nurl: String? = null,
    @Json(name = "burl") val burl: String? = null,
    @Json(name = "crid") val creativeId: String? = null,
    @Json(name = "w") val width: Int? = null,
    @Json(name = "h") val height: Int? = null,
    /** Seconds the bid stays valid after it was received. */
    @Json(name = "exp") val exp: Int? = null,
    @Json(name = "ext") val ext: BidExt? = null,
)

@JsonClass(generateAdapter = true)
data class BidExt(
    @Json(name = "prebid") val prebid: Prebid? = null,
    /** Parameters handed to the app's callbacks when this bid is shown. */
    @Json(name = "adParameters") val adParameters: Map<String, String>? = null,
)

@JsonClass(generateAdapter = true)
data class Prebid(
    @Json(name = "type") val type: BidType? = null,
)

/** What the server adds to the OpenRTB answer: where and how to send LOAD/MISS notifications. */
@JsonClass(generateAdapter = true)
data class RtbResponseExt(
    @Json(name = "cacheId") val cacheId: String? = null,
    @Json(name = "eventTrackingUrls") val eventTrackingUrls: List<String>? = null,
    @Json(name = "auctionData") val auctionData: String? = null,
    @Json(name = "eventData") val eventData: Map<String, String>? = null,
)

/** The prebid bid types; JSON carries them in lower case. */
enum class BidType(val jsonName: String) {
    BANNER("banner"),
    VIDEO("video"),
    NATIVE("native"),
    AUDIO("audio"),
}

/** Reads and writes [BidType] by its lower-case JSON name; an unknown name reads as null. */
class BidTypeAdapter {
    @FromJson
    fun fromJson(value: String): BidType? = BidType.values().firstOrNull { it.jsonName.equals(value, ignoreCase = true) }

    @ToJson
    fun toJson(value: BidType): String = value.jsonName
}
