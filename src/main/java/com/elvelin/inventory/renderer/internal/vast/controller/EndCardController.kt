/*
 * Holds the end card markup that loadEndCard derives from a companion; only that call sets it.
 */
package com.elvelin.inventory.renderer.internal.vast.controller

import android.text.TextUtils
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastCompanion

/** Builds the end card's HTML from the companion: its HTML resource, else its image. */
internal class EndCardController {
    var endCardHtml: String? = null
        private set

    fun loadEndCard(companion: VastCompanion) {
        // An image end card calls mraid.open on tap, with single quotes in the click URL
        // backslash-escaped so the JS string literal stays intact; with neither resource the HTML
        // becomes null.
        endCardHtml = companion.htmlResource ?: companion.staticResource?.let { image ->
            val click = companion.companionClickThroughUrl
                ?.let { " onclick=\"mraid.open('${it.replace("'", "\\'")}')\"" }.orEmpty()
            "<img src=\"${TextUtils.htmlEncode(image)}\"$click " +
                "style=\"width:100vw;height:100vh;object-fit:contain;background:#000\"/>"
        }
    }
}
