/*
 * Builds one ad from an Ad element: its id attribute plus an InLine or Wrapper child model, each
 * parsed at once from its own node. appendDataFromOtherVastAd later folds another ad's wrapper
 * data into this ad's inline, so the inline is where merged data ends up.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastAd(node: Node) {

    var adId: String? = null
        private set

    var vastInline: VastInline? = null
        private set

    var vastWrapper: VastWrapper? = null
        private set

    init {
        node.parseAttributes { attributeName, value ->
            when (attributeName) {
                // Id
                "id" -> {
                    adId = value
                }

                // Default case
                else -> {
                    // Do nothing for other attributes
                }
            }
        }

        node.parseChildNodes { childNodeName, childNode ->
            when (childNodeName) {
                // InLine
                "InLine" -> {
                    // A later InLine child replaces an earlier one, and the same holds for Wrapper
                    // below.
                    vastInline = VastInline(childNode)
                }
                // Wrapper
                "Wrapper" -> {
                    vastWrapper = VastWrapper(childNode)
                }
                // Nothing selected
                else -> {
                    // Do nothing for other child nodes
                }
            }
        }
    }

    fun appendDataFromOtherVastAd(other: VastAd) {
        // Nothing happens unless the other ad has a wrapper and this ad has an inline; the other's
        // inline and this ad's wrapper are not used.
        other.vastWrapper?.let {
            vastInline?.appendDataFromVastWrapper(it)
        }
    }
}
