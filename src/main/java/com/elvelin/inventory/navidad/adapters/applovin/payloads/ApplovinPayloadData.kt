package com.elvelin.inventory.navidad.adapters.applovin.payloads

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload

/**
 * What the direct banner adapter takes from its config payload: the load cap its filters apply.
 * The payload the config carries (RtbAdapterPayload) holds no cap, so there is none.
 */
data class ApplovinPayloadData(val maxCap: Int?) {
    companion object {
        fun makeFrom(payload: RtbAdapterPayload): ApplovinPayloadData = ApplovinPayloadData(maxCap = null)
    }
}
