package com.elvelin.inventory.navidad.a11.telemetry.payload

/** The optional data of a lifecycle event; a field left null is not sent. */
data class LifecycleEventDataPayload(
    val selectionId: Long? = null,
    val selectorId: String? = null,
    val cacherId: String? = null,
    val floorPrice: Double? = null,
    val rtbId: String? = null,
    val networkId: String? = null,
    val errorMessage: String? = null,
    val displayStrategy: String? = null,
    val filterReason: String? = null,
    val adapterInstanceId: Long? = null,
    val context: String? = null,
)
