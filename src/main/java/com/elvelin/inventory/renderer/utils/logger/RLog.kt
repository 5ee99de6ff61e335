/*
 * Thin wrapper over android.util.Log that derives each log tag from the area enum.
 */
package com.elvelin.inventory.renderer.utils.logger

import android.util.Log

/** The renderer's logger: one Android log tag per area. */
object RLog {
    enum class Tag { MRAID, VAST, OM }

    /**
     * Prefixes the enum name, so Tag.VAST logs under A11Renderer-VAST.
     */
    private fun Tag.logTag() = "A11Renderer-$name"

    fun v(tag: Tag, message: String) {
        Log.v(tag.logTag(), message)
    }

    fun d(tag: Tag, message: String, throwable: Throwable? = null) {
        Log.d(tag.logTag(), message, throwable)
    }

    fun w(tag: Tag, message: String, throwable: Throwable? = null) {
        Log.w(tag.logTag(), message, throwable)
    }

    fun e(tag: Tag, message: String, throwable: Throwable? = null) {
        Log.e(tag.logTag(), message, throwable)
    }
}
