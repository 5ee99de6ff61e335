package com.elvelin.inventory.renderer.internal.vast.parser.picker

import com.elvelin.inventory.renderer.internal.vast.parser.model.TrackingEvent
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastCompanion
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastIcon
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastMediaFile
import org.w3c.dom.Node

/**
 * One playable choice: a media file with the tracking of its ad. Building it throws
 * NumberFormatException when the media file's width or height is not a number.
 */
internal class VastMediaConfig(
    val errorUrls: List<String?>,
    val impressionUrls: List<String>,
    val icon: VastIcon?,
    val mediaFile: VastMediaFile?,
    val mediaClickThrough: String?,
    val mediaClickTracking: List<String>,
    val trackingEventMap: Map<TrackingEvent, List<String>>,
    val adExtensions: List<Node>?,
    val adVastVersion: Double,
) {
    val width: Int = mediaFile?.width?.toInt() ?: 0
    val height: Int = mediaFile?.height?.toInt() ?: 0

    /** The end-card companion, when the response has a usable one. */
    var companion: VastCompanion? = null
}
