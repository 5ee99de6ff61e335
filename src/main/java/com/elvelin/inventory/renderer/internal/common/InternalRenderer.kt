package com.elvelin.inventory.renderer.internal.common

import android.app.Activity
import android.view.View

/** A renderer whose view the caller places in its own layout (banner, MREC). */
interface EmbeddedInternalRenderer {
    val state: State

    fun load(activity: Activity, content: String)

    fun show(activity: Activity): View?

    fun cleanup()

    enum class State { IDLE, LOADING, LOADED, SHOWN }
}

/** A renderer that shows the creative in its own activity (interstitial, rewarded). */
interface FullscreenInternalRenderer {
    val state: State

    fun load(activity: Activity, content: String)

    fun show(activity: Activity)

    fun cleanup()

    enum class State { IDLE, LOADING, LOADED, SHOWN }
}
