package com.elvelin.inventory.navidad.adapters.rtb.creative

import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors

/** What a shown creative reports back to its adapter. */
interface RtbCreativeRenderCallback {
    fun onCreativeRenderSuccess()

    fun onCreativeRenderFailure(adapterShowError: AdAdapterShowErrors, errorMessage: String)

    fun onCreativeRenderClicked()

    fun onCreativeRenderClosed()

    fun onCreativeRenderCompleted()

    /** An inline creative opened its expanded state; only banner renderers react. */
    fun onCreativeRenderExpanded() {}

    fun onCreativeRenderCollapsed() {}
}
