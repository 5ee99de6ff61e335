package com.elvelin.inventory.navidad.a11.telemetry.identity

/** Identifies this SDK install in telemetry and numbers its events. */
interface A11TelemetryInstanceProvider {
    val instanceId: String

    fun nextSequenceNumber(): Long
}
