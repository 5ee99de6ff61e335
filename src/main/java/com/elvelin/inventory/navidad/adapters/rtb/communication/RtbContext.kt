package com.elvelin.inventory.navidad.adapters.rtb.communication

import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.Bid
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.BidType
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.SeatBid
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

/**
 * One RTB auction as the SDK keeps it: the winning seat bid of the server's answer (or the error
 * that replaced it), the bidder it came from, and the notification data the selectors fill in
 * (renderer, selector and clearing price).
 */
class RtbContext(
    val responseBody: RtbResponseBody? = null,
    /** The winning seat; its first bid is the winning bid. */
    val seatBid: SeatBid? = null,
    val bidder: RtbBidderPayload? = null,
    var error: AdRequestError? = null,
    /** The adProviderId of the adapter that ran the auction. */
    val rtbAdAdapterId: String? = null,
    val userAgent: String? = null,
    private val receivedAtMillis: Long = System.currentTimeMillis(),
) {
    var rendererId: String? = null
    var selectorId: String? = null
    var ecPrice: Double? = null

    /** Answers of third-party bidders that travel with this context (e.g. an Amazon response). */
    var thirdPartyAdResponse: MutableMap<String, Any?>? = null

    private val bid: Bid?
        get() = seatBid?.bid?.firstOrNull()

    /** The winning price, 0.0 without a bid. */
    val price: Double
        get() = bid?.price ?: 0.0

    /** The creative markup; null when it must be fetched from [creativeUrl]. */
    var creative: String? = bid?.adm

    val creativeUrl: String?
        get() = bid?.nurl

    val bidType: BidType?
        get() = bid?.ext?.prebid?.type

    val publisherName: String?
        get() = seatBid?.seat

    val cacheId: String? = responseBody?.ext?.cacheId

    val eventTrackingUrls: List<String>? = responseBody?.ext?.eventTrackingUrls

    val auctionData: String? = responseBody?.ext?.auctionData

    /** Telemetry of the auction (auctionId, revenuePartner, ...). */
    val eventData: Map<String, String>
        get() = responseBody?.ext?.eventData.orEmpty()

    /** Billing URLs fired when the creative is shown. */
    val impressionUrls: List<String>
        get() = listOfNotNull(bid?.burl)

    /** True once the bid's exp seconds have passed since it was received; a bid without exp never expires. */
    fun bidExpired(): Boolean =
        bid?.exp?.let { System.currentTimeMillis() > receivedAtMillis + it * 1000L } ?: false

    fun winningBidAdParameters(): Map<String, String>? = bid?.ext?.adParameters

    /** Whether the adapter [adProviderId] may render this context's bid. */
    fun isWinningRenderer(adProviderId: String): Boolean = bidder?.rendererIds?.contains(adProviderId) == true
}
