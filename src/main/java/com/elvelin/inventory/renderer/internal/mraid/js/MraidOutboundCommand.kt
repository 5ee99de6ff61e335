/*
 * Builds the JavaScript strings that call the bridge's mraid._* setters and event firers, and runs
 * them in a WebView. Metric values are read from MraidDisplayMetrics when a command is
 * constructed, so a command reflects the layout at that moment, not when it runs.
 */
package com.elvelin.inventory.renderer.internal.mraid.js

import android.webkit.WebView
import com.elvelin.inventory.renderer.internal.mraid.model.MraidPlacement
import kotlin.time.Duration
import kotlinx.coroutines.delay

/** A call from the app to the bridge script that HtmlProcessor puts in the page. */
sealed class MraidOutboundCommand(val jsCommand: String) {
    class SetPlacementType(placement: MraidPlacement) :
        MraidOutboundCommand("mraid._setPlacementType('${placement.value}');")

    /**
     * Volume as a percentage: current 5 of max 15 gives 33.33..., and a non-positive max sends 0.0
     * instead of dividing by zero.
     */
    class SetAudioVolumeChange(currentVolume: Int, maxVolume: Int) :
        MraidOutboundCommand("mraid._fireAudioVolumeChange(${if (maxVolume > 0) 100.0 * currentVolume / maxVolume else 0.0});")

    class SetStateChanged(state: String) : MraidOutboundCommand("mraid._setState('$state');")

    class SetVisibilityChange(visible: Boolean) : MraidOutboundCommand("mraid._setViewable($visible);")

    /**
     * Exposure is all or nothing: 100.0 with the current frame rectangle, or 0.0 with a null
     * rectangle.
     */
    class SetExposureChange(viewable: Boolean, metrics: MraidDisplayMetrics) : MraidOutboundCommand(
        "mraid._fireExposureChange(${if (viewable) 100.0 else 0.0}, " +
            if (viewable) "{x:${metrics.currentX},y:${metrics.currentY},width:${metrics.currentWidth},height:${metrics.currentHeight}});" else "null);"
    )

    class SetScreenMetrics(metrics: MraidDisplayMetrics) : MraidOutboundCommand(
        "mraid._setScreenSize(${metrics.screenWidth},${metrics.screenHeight});" +
            "mraid._setMaxSize(${metrics.maxWidth},${metrics.maxHeight});"
    )

    class SetSizeChanged(metrics: MraidDisplayMetrics) : MraidOutboundCommand(
        "mraid._setCurrentPosition(${metrics.currentX},${metrics.currentY},${metrics.currentWidth},${metrics.currentHeight});"
    )

    data object SetReady : MraidOutboundCommand("mraid._fireReady();")

    override fun toString(): String = jsCommand
}

/** Runs [command] in the page, then waits [delayBetweenCommands] before the next one may go. */
suspend fun WebView.executeJavaScript(command: MraidOutboundCommand, delayBetweenCommands: Duration = Duration.ZERO) {
    // No result callback is passed, so the command's outcome and any script error go unobserved
    // here.
    evaluateJavascript(command.jsCommand, null)
    if (delayBetweenCommands.isPositive()) delay(delayBetweenCommands)
}
