package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.a11.A11BannerAdSize

/** What the publisher asked for with an ad unit; handed unchanged to registries and adapters. */
sealed class PublisherAdConfig(open val adUnit: AdUnits) {
    data class Base(override val adUnit: AdUnits) : PublisherAdConfig(adUnit)

    /** A banner unit with the size the publisher chose. */
    data class Banner(override val adUnit: AdUnits, val adSize: A11BannerAdSize) : PublisherAdConfig(adUnit)
}
