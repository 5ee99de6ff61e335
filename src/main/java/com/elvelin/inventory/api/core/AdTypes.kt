package com.elvelin.inventory.api.core

/** The ad formats of the SDK; [id] is the name the inventory config uses for the format. */
enum class AdTypes(val id: String) {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    NATIVE("native"),
    SPLASH("splash"),
    HOT_SPLASH("hot_splash"),
    MREC("mrec"),
    AUTO_NEWS("auto_news"),
    MANUAL_NEWS("manual_news"),
    DREAM_BUBBLE("dream_bubble");

    fun isAnyOf(vararg types: AdTypes): Boolean = this in types

    companion object {
        /** The type whose id is [id] (case ignored), or null for an unknown or missing id. */
        fun resolveFrom(id: String?): AdTypes? = entries.firstOrNull { it.id.equals(id, ignoreCase = true) }
    }
}
