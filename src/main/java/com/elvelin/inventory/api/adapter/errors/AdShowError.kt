package com.elvelin.inventory.api.adapter.errors

/** A failed adapter show, with the network's own message where it gave one. */
data class AdShowError(
    val adAdapterShowErrors: AdAdapterShowErrors,
    val errorMessage: String?,
)
