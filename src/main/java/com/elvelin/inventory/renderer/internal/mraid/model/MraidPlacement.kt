package com.elvelin.inventory.renderer.internal.mraid.model

/** The MRAID placement type; [value] is what mraid.getPlacementType() returns. */
enum class MraidPlacement(val value: String) {
    INTERSTITIAL("interstitial"),
    STANDARD_BANNER("inline"),
}
