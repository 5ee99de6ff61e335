package com.elvelin.inventory.api.adapter

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload

/**
 * Makes the proxies of one outside network for one ad type; registered with the SDK and looked up
 * by ([adType], [sdkId], [implementationId]).
 */
interface AdProviderProxyFactory {
    val adType: AdTypes
    val sdkId: String
    val implementationId: String

    /** True when the network SDK is linked into the app rather than loaded on demand. */
    val isStaticIntegration: Boolean

    /** A proxy for the adapter configured with these placements, payload and RTB request URL. */
    fun create(
        adPlacements: Map<String, String>,
        incomingCompoundValue: RtbAdapterPayload,
        isIba: Boolean,
        rtbRequestUrl: String?,
    ): AdProviderProxy
}
