/*
 * Models the non-linear part of a creative from child elements only, taking no attributes from its
 * own node. Click-through and resource text are single values, so a later element replaces an
 * earlier one, while each NonLinearClickTracking element adds one URL.
 * appendDataFromOtherNonLinear copies only another instance's click-tracking URLs.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastNonLinear(node: Node) {

    var nonLinearClickThroughUrl: String? = null
        private set

    var staticResource: String? = null
        private set

    var htmlResource: String? = null
        private set

    private val _nonLinearClickTrackingUrls: MutableList<String> = mutableListOf()
    val nonLinearClickTrackingUrls: List<String> = _nonLinearClickTrackingUrls

    init {
        // VastCreative passes the NonLinearAds element here, so these names are matched against
        // the children parseChildNodes hands over from it.
        node.parseChildNodes { childNodeName: String, childNode: Node ->
            when (childNodeName) {
                // Click through url
                "NonLinearClickThrough" -> {
                    nonLinearClickThroughUrl = childNode.getTextContentOrNull()
                }

                // Static resource string
                "StaticResource" -> {
                    staticResource = childNode.getTextContentOrNull()
                }

                // Non linear click tracking url
                "NonLinearClickTracking" -> {
                    childNode
                        .getTextContentOrNull()
                        ?.let(_nonLinearClickTrackingUrls::add)
                }

                // HTML resource string
                "HTMLResource" -> {
                    htmlResource = childNode.getTextContentOrNull()
                }
            }
        }
    }

    fun appendDataFromOtherNonLinear(vastNonLinear: VastNonLinear) {
        // Appends after this instance's own URLs, keeping duplicates and order.
        _nonLinearClickTrackingUrls.addAll(
            vastNonLinear.nonLinearClickTrackingUrls,
        )
    }
}
