/*
 * Contract for native adapters: they report whether an ad is ready, show it into the app's
 * placeholder views over an activity, and close it.
 */
package com.elvelin.inventory.navidad.ads.natives

import android.app.Activity
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

interface NativeAdAdapter : AdAdapter {
    fun isAdReady(): Boolean

    fun closeAd()

    /**
     * The show callback may be null.
     */
    fun showNativeAd(
        activity: Activity,
        adAdapterShowCallback: AdAdapterShowCallback?,
        nativeAdPlaceholderViews: NativeAdPlaceholderViews,
    )
}
