package com.elvelin.felis.ui.obstructions

import android.app.Activity
import android.graphics.Rect
import android.view.View
import com.elvelin.felis.core.logger.LogMarker
import com.elvelin.felis.ui.orientation.Orientation
import kotlinx.coroutines.flow.StateFlow

internal val LOG_MARKER = LogMarker("DisplayObstructions")

/**
 * The parts of an activity's display that cutouts hide, and the safe area left between them.
 * Call [startInit] before setContentView, [finishInit] with the root view after it, and
 * [onAttachedToWindow] from the activity's own.
 */
interface DisplayObstructions {
    val safeArea: StateFlow<SafeArea>
    val detailedObstructions: StateFlow<DetailedObstructions>

    fun startInit()
    fun finishInit(rootView: View)
    fun onAttachedToWindow()

    /** Sizes in pixels: the whole display, and the part of it that no obstruction covers. */
    data class SafeArea(val displayWidth: Int, val displayHeight: Int, val safeAreaWidth: Int, val safeAreaHeight: Int)

    /** [obstructionAreas] in pixels of the full display. */
    data class DetailedObstructions(val safeArea: SafeArea, val obstructionAreas: List<Rect>)
}

/** Finds the obstructed areas of an activity's display. */
interface ObstructionProvider {
    suspend fun getObstructionAreas(activity: Activity, orientation: Orientation): List<Rect>?
}
