package com.elvelin.inventory.navidad.a11.telemetry.lifecycle

import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleAdInfoPayload
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload

/** One event of an ad's lifecycle (api-*, adp-*, int-* ...) as telemetry records it. */
data class LifecycleEvent(
    val eventId: String,
    val durationMillis: Long? = null,
    val adUnitId: String? = null,
    val sdkId: String? = null,
    val adProviderId: String? = null,
    val failReason: String? = null,
    val adInfo: LifecycleAdInfoPayload? = null,
    val eventData: LifecycleEventDataPayload? = null,
)
