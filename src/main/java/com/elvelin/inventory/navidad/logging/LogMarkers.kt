package com.elvelin.inventory.navidad.logging

import com.elvelin.felis.core.logger.LogMarker
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits

/** Log markers of the mediation core: one per ad type, and COMMON for the rest. */
enum class LogMarkers(val marker: LogMarker) {
    COMMON(LogMarker("Common")),
    BANNER(LogMarker("Banner")),
    INTERSTITIAL(LogMarker("Interstitial")),
    REWARDED(LogMarker("Rewarded")),
    MREC(LogMarker("Mrec")),
    NATIVE(LogMarker("Native")),
    SPLASH(LogMarker("Splash"));

    companion object {
        fun getFor(adUnit: AdUnits): LogMarker = adUnit.type.logMarker
    }
}

/** The marker of this ad type, COMMON's for a type without its own. */
val AdTypes.logMarker: LogMarker
    get() = (LogMarkers.entries.firstOrNull { it.name == name } ?: LogMarkers.COMMON).marker
