package com.elvelin.inventory.api.adapter

import android.view.View

/** A network proxy for MRECs. */
interface MrecAdProviderProxy : AdProviderProxy {
    /** The loaded MREC's view, or null when none is loaded. */
    fun show(): View?
}
