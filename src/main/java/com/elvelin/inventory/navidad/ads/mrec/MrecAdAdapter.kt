/*
 * An MREC adapter takes a show callback and returns a non-null view to embed, and can close its
 * ad.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.view.View
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

interface MrecAdAdapter : AdAdapter {
    fun getProviderAdView(adAdapterShowCallback: AdAdapterShowCallback): View

    fun closeAd()
}
