package com.elvelin.inventory.navidad.a11.telemetry.payload

/** The part of an ad's info a lifecycle event carries: its value and the network that served it. */
data class LifecycleAdInfoPayload(
    val valuationMethod: String?,
    val impressionValue: Double?,
    val currency: String?,
    val adNetworkName: String?,
)
