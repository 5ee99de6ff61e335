/*
 * Telemetry events of selections and selectors: one builder for every selection-level event, and
 * the context string of the block events.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import org.json.JSONObject

/**
 * A selection or selector event. The fail reason is the explicit one, else the stop condition that
 * ended the selector, else the result reason.
 */
fun selectorLifecycleEvent(
    eventName: String,
    adUnit: AdUnits,
    selectionId: Long,
    selectorName: String? = null,
    errorMessage: String? = null,
    requestLatencyMillis: Long? = null,
    resultReason: String? = null,
    stopReason: String? = null,
    failReason: String? = null,
    context: String? = null,
): LifecycleEvent = LifecycleEvent(
    eventId = eventName,
    durationMillis = requestLatencyMillis,
    adUnitId = adUnit.id,
    failReason = failReason ?: stopReason ?: resultReason,
    eventData = LifecycleEventDataPayload(
        selectionId = selectionId,
        selectorId = selectorName,
        errorMessage = errorMessage,
        context = context,
    ),
)

/** The block of a block event, as a JSON object string: {"bId": ..., "bIdx": ...}. */
fun blockContext(blockId: String?, blockIndex: Int): String? =
    JSONObject().apply {
        put("bId", blockId)
        put("bIdx", blockIndex)
    }.toString()
