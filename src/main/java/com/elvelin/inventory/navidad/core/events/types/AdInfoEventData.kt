package com.elvelin.inventory.navidad.core.events.types

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * The names of an ad-info (revenue) event's parts, each carried in JSON by its systemName: the
 * event type, the precision of the reported price, and where the revenue figure comes from.
 */
object AdInfoEventData {
    enum class Type(val systemName: String) { IMPRESSION_EVENT("impression") }

    enum class PricePrecision(val systemName: String) {
        EXACT("exact"),
        ESTIMATED("estimated"),
        PUBLISHER_DEFINED("publisher_defined"),
        UNDEFINED("undefined"),
    }

    enum class RevenueSource(val systemName: String) {
        NETWORK("network"),
        BID("bid"),
    }
}

class AdEventInfoTypeAdapter {
    @FromJson
    fun fromJson(systemName: String): AdInfoEventData.Type? =
        AdInfoEventData.Type.entries.firstOrNull { it.systemName == systemName }

    @ToJson
    fun toJson(value: AdInfoEventData.Type): String = value.systemName
}

class AdEventInfoPricePrecisionAdapter {
    @FromJson
    fun fromJson(systemName: String): AdInfoEventData.PricePrecision? =
        AdInfoEventData.PricePrecision.entries.firstOrNull { it.systemName == systemName }

    @ToJson
    fun toJson(value: AdInfoEventData.PricePrecision): String = value.systemName
}

class AdEventInfoRevenueSourceAdapter {
    @FromJson
    fun fromJson(systemName: String): AdInfoEventData.RevenueSource? =
        AdInfoEventData.RevenueSource.entries.firstOrNull { it.systemName == systemName }

    @ToJson
    fun toJson(value: AdInfoEventData.RevenueSource): String = value.systemName
}
