/*
 * A splash adapter shows its ad over an activity and reports through the given show callback.
 */
package com.elvelin.inventory.navidad.ads.splash

import android.app.Activity
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

interface SplashAdAdapter : AdAdapter {
    fun show(activity: Activity, adAdapterShowCallback: AdAdapterShowCallback)
}
