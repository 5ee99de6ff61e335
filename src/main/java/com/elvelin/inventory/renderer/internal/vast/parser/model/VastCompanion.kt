/*
 * Models one companion creative read from its element: size attributes kept as raw text,
 * click-through and resource text, and two kinds of tracking URLs. The constructor reads
 * attributes first, then sends each child through onChildNode. onChildNode calls itself on a
 * TrackingEvents child, so the Tracking elements nested there land in the same handler.
 * appendDataFromOtherVastCompanion adds another companion's tracking URLs to this one's and leaves
 * its own click-through and resources unchanged.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.mergeFrom
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastCompanion(node: Node) {

    private var _height: String? = null

    private var _width: String? = null

    var companionClickThroughUrl: String? = null
        private set

    var htmlResource: String? = null
        private set

    var staticResource: String? = null
        private set

    private val _companionClickTrackingUrls: MutableList<String> = mutableListOf()
    /**
     * A read-only view over the same list, so URLs appended later by parsing or merging show up
     * through it.
     */
    val companionClickTrackingUrls: List<String> = _companionClickTrackingUrls

    private val _trackingEventUrls: MutableMap<TrackingEvent, MutableList<String>> = mutableMapOf()
    val trackingEventUrls: Map<TrackingEvent, List<String>> = _trackingEventUrls

    /**
     * A missing or empty height reads as 0 and "250" gives 250; text that is not a whole number
     * makes toInt throw NumberFormatException on each read.
     */
    val height: Int
        get() = (
            _height
                ?.takeIf { it.isNotEmpty() }
                ?: "0"
            ).toInt()

    val width: Int
        get() = (
            _width
                ?.takeIf { it.isNotEmpty() }
                ?: "0"
            ).toInt()

    init {
        node.parseAttributes { attributeName: String, value: String? ->
            when (attributeName) {
                // Height
                "height" -> {
                    _height = value
                }

                // Width
                "width" -> {
                    _width = value
                }

                // Default case
                else -> {
                    // Do nothing for other attributes
                }
            }
        }

        node.parseChildNodes { childNodeName: String, childNode: Node ->
            onChildNode(childNodeName, childNode)
        }
    }

    fun appendDataFromOtherVastCompanion(vastCompanion: VastCompanion) {
        _companionClickTrackingUrls.addAll(vastCompanion._companionClickTrackingUrls)
        // Event lists are combined through mergeFrom, while click-tracking URLs are simply
        // appended, duplicates included.
        _trackingEventUrls.mergeFrom(vastCompanion._trackingEventUrls)
    }

    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {
            // Companion click through
            "CompanionClickThrough" -> {
                companionClickThroughUrl = childNode.getTextContentOrNull()
            }

            // Companion tracking events
            "TrackingEvents" -> {
                // Reuses this same handler for the children, so a Tracking element nested under
                // TrackingEvents reaches the Tracking branch below.
                childNode.parseChildNodes(
                    onChildNodeBlock = ::onChildNode,
                )
            }

            // Static resource string
            "StaticResource" -> {
                staticResource = childNode.getTextContentOrNull()
            }

            // Companion tracking url
            "Tracking" -> {
                VastTracking(childNode).let {
                    // A Tracking element with no resolved event is dropped. Otherwise its URLs
                    // join that event's list, which is created as a mutable copy the first time,
                    // so two Tracking elements for the same event collect all their URLs under one
                    // key.
                    it.event?.let { event ->
                        it.urls.also { urls ->
                            _trackingEventUrls[event].let { eventUrls ->
                                if (eventUrls != null) {
                                    eventUrls.addAll(urls)
                                } else {
                                    _trackingEventUrls[event] = urls.toMutableList()
                                }
                            }
                        }
                    }
                }
            }

            // Companion click tracking
            "CompanionClickTracking" -> {
                // Only a non-null text result is added.
                childNode
                    .getTextContentOrNull()
                    ?.let(_companionClickTrackingUrls::add)
            }

            // HTML Resource string
            "HTMLResource" -> {
                htmlResource = childNode.getTextContentOrNull()
            }
        }
    }
}
