package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener

/** Runs ad selection for one ad unit and hears the show events of the ads it selected. */
interface AdSelectorController : AdShowLifecycleListener {
    fun setActivity(activity: Activity)

    /** Parameters handed to the next selections (e.g. the publisher's floor price). */
    fun setCustomParameters(customParameters: Map<String, Any>?)

    suspend fun startSelection(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback?)

    /** Starts a selection now when the app is started, otherwise once it is started again. */
    suspend fun startSelectionWhenAppInStartedState(activity: Activity, listener: O7AdsLoadCallback?)

    @Deprecated("Legacy unit test support.", ReplaceWith("startSelection()"))
    fun startSelectionBlocking(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback?)
}
