/*
 * Builds a linear creative from its XML node in one pass over the child elements, filling media
 * files, the first icon, click URLs and per-event tracking URLs. Every child node is visited, text
 * nodes too, and names that match no branch are skipped. appendDataFromOtherVastLinear later folds
 * another linear's click and event tracking into this one, so one event can end up with URLs from
 * several documents.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.mergeFrom
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/** A linear (video) creative: its media files, clicks, icon and tracking events. */
internal class VastLinear(node: Node) {
    private val _mediaFiles = mutableListOf<VastMediaFile>()
    val mediaFiles: List<VastMediaFile> = _mediaFiles

    /**
     * Only the first Icon element is kept; later ones are skipped because icon is no longer null.
     */
    var icon: VastIcon? = null
        private set

    /**
     * Each ClickThrough overwrites the previous one, so the last wins, and a blank one sets null.
     */
    var clickThroughUrl: String? = null
        private set

    private val _clickTrackingUrls = mutableListOf<String>()
    val clickTrackingUrls: List<String> = _clickTrackingUrls

    private val _trackingEventUrls = mutableMapOf<TrackingEvent, MutableList<String>>()
    val trackingEventUrls: Map<TrackingEvent, List<String>> = _trackingEventUrls

    init {
        node.parseChildNodes { name, child ->
            when (name) {
                "MediaFiles" -> child.parseChildNodes { fileName, file ->
                    if (fileName == "MediaFile") _mediaFiles.add(VastMediaFile(file))
                }
                "Icons" -> child.parseChildNodes { iconName, iconNode ->
                    if (iconName == "Icon" && icon == null) icon = VastIcon(iconNode)
                }
                "VideoClicks" -> child.parseChildNodes { clickName, click ->
                    when (clickName) {
                        "ClickThrough" -> clickThroughUrl = click.getTextContentOrNull()
                        "ClickTracking" -> click.getTextContentOrNull()?.let(_clickTrackingUrls::add)
                    }
                }
                "TrackingEvents" -> child.parseChildNodes { trackingName, trackingNode ->
                    if (trackingName == "Tracking") {
                        val tracking = VastTracking(trackingNode)
                        // A Tracking element with no event is dropped; repeated events append, so
                        // two start trackers give one list holding both URLs.
                        tracking.event?.let { _trackingEventUrls.getOrPut(it) { mutableListOf() }.addAll(tracking.urls) }
                    }
                }
            }
        }
    }

    /** Adds [other]'s click and event tracking; media, click-through and icon stay this one's. */
    fun appendDataFromOtherVastLinear(other: VastLinear) {
        _clickTrackingUrls.addAll(other.clickTrackingUrls)
        _trackingEventUrls.mergeFrom(other.trackingEventUrls)
        // Icons merge only when both linears have one; when this one has no icon, the other's icon
        // data is dropped.
        other.icon?.let { icon?.appendDataFromOtherVastIcon(it) }
    }
}
