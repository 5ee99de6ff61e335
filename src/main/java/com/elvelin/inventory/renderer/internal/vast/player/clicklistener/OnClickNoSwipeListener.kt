/*
 * Turns a touch into a click only when the finger lifts within the system touch slop of where it
 * went down.
 */
package com.elvelin.inventory.renderer.internal.vast.player.clicklistener

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

/** Reports a tap as [onClicked]; a touch that moved further than the touch slop is a swipe. */
abstract class OnClickNoSwipeListener : View.OnTouchListener {
    private var downX = 0f
    private var downY = 0f

    abstract fun onClicked()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                // With a slop of 24 px, a lift 10 px right and 20 px down is 22.4 px away and
                // counts; ACTION_CANCEL never clicks.
                if (hypot(event.x - downX, event.y - downY) <= slop) onClicked()
            }
        }
        return true
    }
}
