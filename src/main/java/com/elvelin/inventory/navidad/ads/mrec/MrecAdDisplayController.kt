/*
 * Contract for showing an MREC unit in the app's host view over an activity, and for closing it.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener

interface MrecAdDisplayController {
    /**
     * Set to receive the unit's show lifecycle events; null when nobody listens.
     */
    var adShowLifecycleListener: AdShowLifecycleListener?

    fun show(activity: Activity, hostView: A11ModalHostView, o7AdsShowCallback: O7AdsShowCallback?)

    fun close()
}
