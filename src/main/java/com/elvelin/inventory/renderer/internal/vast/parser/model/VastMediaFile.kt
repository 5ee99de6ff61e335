/*
 * Reads one media file element, putting six attributes into string fields and the element's own
 * text into the media URL.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import org.w3c.dom.Node

internal class VastMediaFile(node: Node) {

    private var _height: String? = null

    private var _width: String? = null

    var bitrate: String? = null
        private set

    var id: String? = null
        private set

    var type: String? = null
        private set

    var url: String? = null
        private set

    var delivery: String? = null
        private set

    /**
     * Falls back to "0" only when the width attribute is absent or its value is null. An empty
     * value stays empty, unlike VastCompanion, which also maps empty text to 0.
     */
    val width: String
        get() = _width ?: "0"

    val height: String
        get() = _height ?: "0"

    init {
        // Unknown attributes are skipped, and a repeated name keeps the last value handed over.
        node.parseAttributes { attributeName, value ->
            when (attributeName) {
                // Height
                "height" -> {
                    _height = value
                }

                // Bitrate
                "bitrate" -> {
                    bitrate = value
                }

                // Media File ID
                "id" -> {
                    id = value
                }

                // Media Type
                "type" -> {
                    type = value
                }

                // Width
                "width" -> {
                    _width = value
                }

                // Delivery
                "delivery" -> {
                    delivery = value
                }

                // Default case
                else -> {
                    // Do nothing for other attributes
                }
            }
        }

        // The URL comes from the element's text content and is read after the attributes;
        // whitespace handling is left to getTextContentOrNull.
        url = node.getTextContentOrNull()
    }
}
