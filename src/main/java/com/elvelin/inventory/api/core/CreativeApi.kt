package com.elvelin.inventory.api.core

/**
 * The creative APIs a bidding network renders, as OpenRTB ids ([CreativeApiVersion.id]):
 * [bannerApi] for HTML/MRAID creatives, [videoApi] for video creatives.
 */
data class CreativeApi(
    val networkId: String,
    val bannerApi: List<Int>,
    val videoApi: List<Int>,
)
