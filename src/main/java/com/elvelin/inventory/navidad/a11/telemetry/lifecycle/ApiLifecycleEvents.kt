package com.elvelin.inventory.navidad.a11.telemetry.lifecycle

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import com.elvelin.inventory.navidad.core.adapters.dispatcher.toLifecycleAdInfoPayload
import com.elvelin.sirius.api.AdInfo

/**
 * Builds the event of a public API call or callback ([eventName], e.g. "api-ad-loaded") of
 * [adUnit]. [adInfo] is attached only with [logAd]; data with every field null is left out.
 */
fun apiLifecycleEvent(
    eventName: String,
    adUnit: AdUnits,
    adInfo: AdInfo? = null,
    logAd: Boolean = false,
    selectionId: Long? = null,
    cacherId: String? = null,
    failReason: String? = null,
    floorPrice: Double? = null,
): LifecycleEvent {
    val data = LifecycleEventDataPayload(selectionId = selectionId, cacherId = cacherId, floorPrice = floorPrice)
    return LifecycleEvent(
        eventId = eventName,
        adUnitId = adUnit.id,
        failReason = failReason,
        adInfo = if (logAd) adInfo.toLifecycleAdInfoPayload() else null,
        eventData = data.takeIf { it != LifecycleEventDataPayload() },
    )
}
