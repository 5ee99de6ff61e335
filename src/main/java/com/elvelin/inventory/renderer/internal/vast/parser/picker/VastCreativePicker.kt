/*
 * Chooses one media file and optionally one companion from a parsed VAST response, fitted to the
 * orientation and screen size given at construction. Every media file of every linear creative in
 * every inline ad becomes a candidate config, invalid ones are dropped, and the rest are ranked by
 * how closely one dimension matches the screen. A companion is picked the same way from all inline
 * ads' companion ads, and it is attached only when a media config was chosen. The two pickers
 * share the ranking logic but use separate validity checks.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.picker

import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastCompanion
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastResponse
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlin.math.absoluteValue

internal class VastCreativePicker(
    val orientation: Orientation,
    private val screenWidth: Int = 0,
    private val screenHeight: Int = 0,
) {

    /**
     * Returns null when there are no candidates or none is valid. Failing to find a companion
     * never fails the whole pick.
     */
    fun pickVastMediaConfigFromVastResponse(vastResponse: VastResponse): VastMediaConfig? {
        val mediaCandidates = createVastMediaCandidates(vastResponse)
        if (mediaCandidates.isEmpty()) {
            log("pickVastMediaConfigFromVastResponse - no media config candidates")
            return null
        }
        val vastMediaConfig = pickVastMediaConfigFromCandidates(mediaCandidates)
        return if (vastMediaConfig != null) {
            val companionCandidates = createVastCompanionCandidates(vastResponse)
            if (companionCandidates.isNotEmpty()) {
                // The companion pool spans all inline ads, not just the ad that supplied the
                // chosen media file.
                pickVastCompanionFromCandidates(companionCandidates)?.let { vastCompanion ->
                    vastMediaConfig.companion = vastCompanion
                }
            }
            vastMediaConfig
        } else {
            log("pickVastMediaConfigFromVastResponse - no suitable media config candidate")
            null
        }
    }

    private fun createVastMediaCandidates(vastResponse: VastResponse): List<VastMediaConfig> {
        // Ads without an inline part yield no media candidates.
        val vastInlines = vastResponse.ads.mapNotNull { ad ->
            ad.vastInline
        }

        val mediaConfigList = vastInlines.flatMap { inline ->
            val responseErrorUrls = mutableListOf<String?>().apply {
                addAll(vastResponse.errorUrls)
                addAll(inline.errorUrls)
            }
            val vastLinears = inline.creatives.mapNotNull { creative ->
                creative.linear
            }
            vastLinears.flatMap { linear ->
                linear.mediaFiles.mapNotNull { mediaFile ->
                    try {
                        // If building the config throws NumberFormatException, only that media
                        // file is skipped and the rest of the response is still used.
                        VastMediaConfig(
                            errorUrls = responseErrorUrls,
                            impressionUrls = ArrayList(inline.impressionUrls),
                            icon = linear.icon,
                            mediaFile = mediaFile,
                            mediaClickThrough = linear.clickThroughUrl,
                            mediaClickTracking = linear.clickTrackingUrls,
                            trackingEventMap = linear.trackingEventUrls,
                            adExtensions = inline.extensions,
                            adVastVersion = vastResponse.version!!
                        )
                    } catch (t: NumberFormatException) {
                        logW("Config for vast media candidate not created", t)
                        null
                    }
                }
            }
        }
        return mediaConfigList
    }

    private fun createVastCompanionCandidates(vastResponse: VastResponse): List<VastCompanion> {
        val companions = vastResponse.ads.flatMap { adElement ->
            // Ads without an inline part carry no companions
            val vastInline = adElement.vastInline ?: return@flatMap emptyList()
            val linears = vastInline.creatives.flatMap { creativeElement -> creativeElement.companionAds }
            linears
        }
        return companions
    }

    private fun pickVastMediaConfigFromCandidates(
        vastMediaConfigCandidates: List<VastMediaConfig>,
    ): VastMediaConfig? {
        return when {
            // With zero or one candidate, ranking is skipped and the lone candidate is returned
            // only if it is valid.
            vastMediaConfigCandidates.size < 2 -> {
                vastMediaConfigCandidates.firstOrNull().takeIf { vastMediaItem -> isMediaConfigValid(vastMediaItem) }
            }
            else -> {
                val validCandidates =
                    vastMediaConfigCandidates.filter { vastMediaConfig -> isMediaConfigValid(vastMediaConfig) }
                // Sorting by area, largest first, comes before grouping because groupBy keeps
                // order within groups. That means ties in findClosestItem go to the larger file,
                // and the fallback's first element is the largest valid candidate overall.
                val sortedCandidates = validCandidates.sortedByDescending { item -> item.width * item.height }
                // Square items (width equal to height) fall into PORTRAIT.
                val groupedByDimension = sortedCandidates.groupBy { item ->
                    if (item.width > item.height) Orientation.LANDSCAPE else Orientation.PORTRAIT
                }
                when (orientation) {
                    Orientation.LANDSCAPE -> {
                        // Example: screenWidth 1280 with landscape widths 1920, 1280 and 640 gives
                        // distances 640, 0 and 640, so the 1280 item wins. With the default
                        // screenWidth of 0, the narrowest item wins. If there is no landscape
                        // candidate, the largest valid candidate of any shape is used.
                        groupedByDimension[Orientation.LANDSCAPE].findClosestItem({ it.width }, screenWidth)
                            ?: groupedByDimension.values.flatten().firstOrNull()
                    }
                    else -> {
                        groupedByDimension[Orientation.PORTRAIT].findClosestItem({ it.height }, screenHeight)
                            ?: groupedByDimension.values.flatten().firstOrNull()
                    }
                }
            }
        }
    }

    /** Returns the first item whose sampled value is nearest to [mostSuitableValue]. */
    private fun <T> List<T>?.findClosestItem(
        sampler: (T) -> Int,
        mostSuitableValue: Int,
    ): T? {
        // minByOrNull keeps the first of equal minima, so list order breaks ties. A null or empty
        // list gives null.
        return this?.minByOrNull { sampler(it).minus(mostSuitableValue).absoluteValue }
    }

    private fun isMediaConfigValid(vastMediaConfig: VastMediaConfig?): Boolean {
        vastMediaConfig ?: return false

        // Missing impression URLs or tracking events only log a warning and never reject a
        // candidate.
        if (vastMediaConfig.impressionUrls.isEmpty()) {
            logW("impression urls empty")
        }
        if (vastMediaConfig.trackingEventMap.isEmpty()) {
            logW("tracking event map empty")
        }

        val vastMediaFile = vastMediaConfig.mediaFile
        if (vastMediaConfig.mediaClickThrough == null) {
            return false
        }
        if (vastMediaFile == null) {
            return false
        }
        // Width and height are compared as the text "0", so only that exact string rejects the
        // file.
        if (vastMediaFile.height == "0") {
            return false
        }
        if (vastMediaFile.width == "0") {
            return false
        }
        // Candidates whose media type is application/javascript are always rejected.
        if (vastMediaFile.type == "application/javascript") {
            return false
        }
        if (vastMediaFile.url == null) {
            return false
        }
        return true
    }

    /**
     * Uses the same size-and-orientation ranking as the media picker, but with the companion
     * validity rules.
     */
    private fun pickVastCompanionFromCandidates(vastCompanionCandidates: List<VastCompanion>): VastCompanion? {
        return when {
            vastCompanionCandidates.size < 2 -> {
                vastCompanionCandidates.firstOrNull().takeIf { vastCompanion -> isValid(vastCompanion) }
            }
            else -> {
                val validCandidates =
                    vastCompanionCandidates.filter { vastCompanion -> isValid(vastCompanion) }
                val sortedCandidates = validCandidates.sortedByDescending { item -> item.width * item.height }
                val groupedByDimension = sortedCandidates.groupBy { item ->
                    if (item.width > item.height) Orientation.LANDSCAPE else Orientation.PORTRAIT
                }
                when (orientation) {
                    Orientation.LANDSCAPE -> {
                        groupedByDimension[Orientation.LANDSCAPE].findClosestItem({ it.width }, screenWidth)
                            ?: groupedByDimension.values.flatten().firstOrNull()
                    }
                    else -> {
                        groupedByDimension[Orientation.PORTRAIT].findClosestItem({ it.height }, screenHeight)
                            ?: groupedByDimension.values.flatten().firstOrNull()
                    }
                }
            }
        }
    }

    private fun isValid(vastCompanion: VastCompanion?): Boolean {
        if (vastCompanion == null) {
            log("VastCompanion is null")
            return false
        }
        // A companion must have a non-empty HTML resource or a non-empty static resource. A
        // missing click-through only logs a warning.
        if (vastCompanion.htmlResource.isNullOrEmpty() && vastCompanion.staticResource.isNullOrEmpty()) {
            log("both static and html resources are empty/null")
            return false
        }

        if (vastCompanion.companionClickThroughUrl.isNullOrEmpty()) {
            logW("companion click through is empty/null")
        }
        return true
    }

    /**
     * Debug-level output for expected rejections. logW below reports skipped or incomplete data at
     * warning level.
     */
    private fun log(msg: String, t: Throwable? = null) {
        RLog.d(RLog.Tag.VAST, "[VastXmlContentParser] $msg", t)
    }

    private fun logW(msg: String, t: Throwable? = null) {
        RLog.w(RLog.Tag.VAST, "[VastXmlContentParser] $msg", t)
    }
}
