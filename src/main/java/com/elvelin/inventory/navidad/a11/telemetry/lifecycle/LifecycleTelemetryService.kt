package com.elvelin.inventory.navidad.a11.telemetry.lifecycle

import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.elvelin.inventory.navidad.a11.telemetry.logger.internalTelemetry
import timber.log.Timber

/**
 * Records the SDK's lifecycle events: each one is stamped with this install's instance id and the
 * next sequence number and written to the telemetry log.
 */
open class LifecycleTelemetryService(
    private val instanceProvider: A11TelemetryInstanceProvider,
) {
    open fun emit(event: LifecycleEvent) {
        Timber.internalTelemetry.i(
            "[${instanceProvider.instanceId}#${instanceProvider.nextSequenceNumber()}] $event"
        )
    }

    /** The SDK finished init. */
    fun onSdkInit() = emit(LifecycleEvent(eventId = "sdk-init"))
}
