/*
 * Maps VAST tracking event names to enum values; lookup is an exact, case-sensitive match on
 * value.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

/** The VAST tracking events; [value] is the name in the document's event attribute. */
enum class TrackingEvent(val value: String) {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    RESUME("resume"),
    REWIND("rewind"),
    SKIP("skip"),
    PLAYER_EXPAND("playerExpand"),
    PLAYER_COLLAPSE("playerCollapse"),
    PROGRESS("progress"),
    CLOSE_LINEAR("closeLinear"),
    CLOSE("close");

    companion object {
        /**
         * Scans the entries in order; an unknown or differently cased name, such as "Start",
         * returns null.
         */
        fun getTrackingEventForValue(value: String): TrackingEvent? = entries.firstOrNull { it.value == value }
    }
}
