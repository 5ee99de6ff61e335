package com.elvelin.inventory.api.adapter

import android.app.Activity
import com.elvelin.inventory.api.core.CreativeApi

/** The bidding side of a network proxy: it adds its data to RTB requests and renders the won creative. */
interface BidderAdProviderProxy {
    /** The creative APIs the network renders, sent with the bid request. */
    val creativeApi: CreativeApi

    /** Whether the network SDK must be initialized before [getRtbImpressionExtensionData]. */
    val initializeOnTokenCreation: Boolean

    /** The network's data (e.g. its bidder token) for the impression extension of the bid request. */
    suspend fun getRtbImpressionExtensionData(activity: Activity): Map<String, Any>?

    /** The creative markup of the won bid, handed over before the load. */
    var creative: String?
}
