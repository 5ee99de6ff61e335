package com.elvelin.inventory.navidad.adapters.applovin.placements

/**
 * An applovin adapter's placements from its config: the SDK key, the zone (or MAX ad unit) id and
 * whether the SDK may precache and retry; both are on unless the config says "false".
 */
data class ApplovinPlacementData(
    val sdkKey: String,
    val zoneId: String,
    val caching: Boolean,
    val isAutoRetryEnabled: Boolean
) {
    companion object {
        const val SDK_KEY = "sdkKey"
        const val ZONE_ID = "zoneId"
        const val CACHING = "caching"
        const val AUTO_RETRY = "autoRetry"

        fun makeFrom(placements: Map<String, String>): ApplovinPlacementData = ApplovinPlacementData(
            sdkKey = placements[SDK_KEY].orEmpty(),
            zoneId = placements[ZONE_ID].orEmpty(),
            caching = !placements[CACHING].equals("false", ignoreCase = true),
            isAutoRetryEnabled = !placements[AUTO_RETRY].equals("false", ignoreCase = true)
        )
    }
}
