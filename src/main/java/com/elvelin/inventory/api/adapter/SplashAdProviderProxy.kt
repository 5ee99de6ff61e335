package com.elvelin.inventory.api.adapter

import android.app.Activity

/** A network proxy for splash (app-open) ads. */
interface SplashAdProviderProxy : AdProviderProxy {
    /** Shows the loaded ad over [activity]. */
    fun show(activity: Activity)
}
