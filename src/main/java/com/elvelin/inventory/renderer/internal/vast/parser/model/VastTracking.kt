/*
 * Reads one tracking element: its event attribute is resolved to a TrackingEvent, and the text of
 * its children is kept as URLs.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastTracking(node: Node) {

    var event: TrackingEvent? = null
        private set

    private val _urls: MutableList<String> = mutableListOf()
    val urls: List<String> = _urls

    init {
        // Only the event attribute's value is tried as an event name, so other attributes leave
        // the event alone.
        node.parseAttributes { name: String, value: String? ->
            if (name == "event") {
                // A null value leaves event null without calling the lookup.
                event = value?.let { TrackingEvent.getTrackingEventForValue(it) }
            }
        }

        // Every child is taken regardless of name. Text that is blank after trimming is skipped,
        // while kept URLs are stored untrimmed.
        node.parseChildNodes { _: String, childNode: Node ->
            childNode.textContent?.let {
                if (it.trim().isNotEmpty()) {
                    _urls.add(it)
                }
            }
        }
    }
}
