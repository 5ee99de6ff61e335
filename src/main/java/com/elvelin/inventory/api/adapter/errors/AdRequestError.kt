package com.elvelin.inventory.api.adapter.errors

/** A failed adapter load, with the network's own message, code and error domain where it gave them. */
data class AdRequestError(
    val adAdapterLoadError: AdAdapterLoadErrors,
    val errorMessage: String?,
    val errorCode: String? = null,
    val errorDomain: String? = null,
)
