package com.elvelin.inventory.api.adapter

import android.app.Activity

/** A network proxy for native ads. */
interface NativeAdProviderProxy : AdProviderProxy {
    /** Fills the app's [views] with the loaded ad's assets. */
    fun show(activity: Activity, views: NativeAdPlaceholderViews)
}
