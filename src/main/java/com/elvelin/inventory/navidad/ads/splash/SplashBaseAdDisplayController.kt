/*
 * Internal contract for showing a splash unit with the app's show callback.
 */
package com.elvelin.inventory.navidad.ads.splash

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback

internal interface SplashBaseAdDisplayController {
    fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
}
