/*
 * Detaches the view from a ViewGroup parent; otherwise does nothing.
 */
package com.elvelin.inventory.renderer.utils.ui

import android.view.View
import android.view.ViewGroup

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
