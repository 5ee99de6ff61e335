/*
 * Internal display contract for native units: check readiness, show into app views keyed by
 * string, and close the ad.
 */
package com.elvelin.inventory.navidad.ads.natives

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.O7AdsShowCallback

internal interface NativeBaseAdDisplayController {
    fun isAdReady(): Boolean

    fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback, adViews: Map<String, View>)

    fun closeAd()
}
