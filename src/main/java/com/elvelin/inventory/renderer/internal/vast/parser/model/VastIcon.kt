/*
 * Models one icon: nine layout and timing attributes kept as raw strings, its resources and
 * click-through, and its click and view tracking URLs. Attributes are read first, then each child
 * goes through onChildNode. That handler also descends into an IconClicks child, so the
 * click-through and click-tracking elements nested there are handled by the same branches.
 * appendDataFromOtherVastIcon copies only another icon's tracking URLs, so resources and
 * attributes stay as this icon parsed them.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastIcon(node: Node) {

    /**
     * Attribute values are stored unparsed, and an absent attribute leaves its field null.
     */
    var duration: String? = null
        private set

    var xPosition: String? = null
        private set

    var height: String? = null
        private set

    var offset: String? = null
        private set

    var apiFramework: String? = null
        private set

    var program: String? = null
        private set

    var pxRatio: String? = null
        private set

    var width: String? = null
        private set

    var yPosition: String? = null
        private set

    var staticResource: String? = null
        private set

    var iconClickThroughUrl: String? = null
        private set

    var htmlResource: String? = null
        private set

    private val _iconClickTrackingUrls: MutableList<String> = mutableListOf()
    /**
     * The read-only views share the backing lists, so later merges show through them.
     */
    val iconClickTrackingUrls: List<String> = _iconClickTrackingUrls

    private val _iconViewTrackingUrls: MutableList<String> = mutableListOf()
    val iconViewTrackingUrls: List<String> = _iconViewTrackingUrls

    init {
        // Names are matched exactly as written, so the key for pxRatio is the lowercase "pxratio";
        // unknown attributes are ignored.
        node.parseAttributes { attributeName: String, value: String? ->
            when (attributeName) {
                // Duration
                "duration" -> {
                    duration = value
                }

                // X Position
                "xPosition" -> {
                    xPosition = value
                }

                // Height
                "height" -> {
                    height = value
                }

                // Offset
                "offset" -> {
                    offset = value
                }

                // Api framework
                "apiFramework" -> {
                    apiFramework = value
                }

                // Program
                "program" -> {
                    program = value
                }

                // Px Ratio
                "pxratio" -> {
                    pxRatio = value
                }

                // Width
                "width" -> {
                    width = value
                }

                // Y Position
                "yPosition" -> {
                    yPosition = value
                }

                // Default case
                else -> {
                    // Do nothing for other attributes
                }
            }
        }

        node.parseChildNodes { childNodeName: String, childNode: Node ->
            onChildNode(
                childNodeName = childNodeName,
                childNode = childNode,
            )
        }
    }

    fun appendDataFromOtherVastIcon(icon: VastIcon) {
        // URLs are appended after this icon's own, duplicates included, and no other field
        // changes.
        _iconViewTrackingUrls.addAll(icon.iconViewTrackingUrls)
        _iconClickTrackingUrls.addAll(icon.iconClickTrackingUrls)
    }

    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {

            "IconClickTracking" -> {
                // Each IconClickTracking element adds one URL when its text is non-null, so
                // repeated elements build the list in the order parseChildNodes hands them over.
                childNode
                    .getTextContentOrNull()
                    ?.let(_iconClickTrackingUrls::add)
            }

            "IconViewTracking" -> {
                childNode
                    .getTextContentOrNull()
                    ?.let(_iconViewTrackingUrls::add)
            }

            // Static resource string
            "StaticResource" -> {
                staticResource = childNode.getTextContentOrNull()
            }

            // Icon clicks node
            "IconClicks" -> {
                // Recursing here lets IconClickThrough and IconClickTracking be found whether they
                // sit under IconClicks or directly under the icon.
                childNode.parseChildNodes(
                    onChildNodeBlock = ::onChildNode
                )
            }

            // Icon click through string
            "IconClickThrough" -> {
                // A later IconClickThrough replaces an earlier one.
                iconClickThroughUrl = childNode.getTextContentOrNull()
            }

            // HTML Resource string
            "HTMLResource" -> {
                htmlResource = childNode.getTextContentOrNull()
            }
        }
    }
}
