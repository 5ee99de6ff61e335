package com.elvelin.inventory.api

import com.elvelin.inventory.navidad.core.adapters.AdAdapter

/** Which selection (and which cacher, for a cached ad) produced the ad of a callback. */
data class AdCallbackParams(
    val selectionId: Long?,
    val cacherId: String?,
) {
    companion object {
        /** The ids of the adapter's request context; both null without an adapter or context. */
        fun from(adAdapter: AdAdapter?): AdCallbackParams {
            val requestContext = adAdapter?.requestContext
            return AdCallbackParams(requestContext?.selectionId, requestContext?.cacherId)
        }
    }
}
