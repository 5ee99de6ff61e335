package com.elvelin.inventory.navidad.core.adapters

import android.content.Context

/** An adapter whose network offers a test mode and a debug menu. */
interface Debuggable {
    val creationContext: AdapterCreationContext

    fun setTestMode(context: Context)

    fun openDebugMenu(context: Context)
}
