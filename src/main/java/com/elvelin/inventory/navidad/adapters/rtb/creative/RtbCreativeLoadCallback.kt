package com.elvelin.inventory.navidad.adapters.rtb.creative

import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors

/** The outcome of loading a bid's creative into its renderer. */
interface RtbCreativeLoadCallback {
    fun onCreativeLoadSuccess()

    fun onCreativeLoadFailure(error: AdAdapterLoadErrors, errorMessage: String?)
}
