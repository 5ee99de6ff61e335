package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

/** An adapter whose ad comes from an RTB auction. */
interface RtbAdAdapter {
    /** The auction this adapter won or took from the request pool; null before it has one. */
    val winningContext: RtbContext?

    /** The bidders of this adapter's config, keyed by seat name. */
    val rtbBidderPayloadMap: Map<String, RtbBidderPayload>

    /** Bidder data (tokens) this adapter adds to a bid request's impression; none by default. */
    suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any?>? = null
}
