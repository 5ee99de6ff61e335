/*
 * Holds one process-wide JSON parser, built lazily on first access: a Moshi instance with the
 * list-skipping factory and the project's custom type adapters, wrapped in MoshiParser and exposed
 * as JsonParser.
 */
package com.elvelin.inventory.navidad.core.json

import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.BidTypeAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.DspCreativeAdapterFactory
import com.elvelin.inventory.navidad.core.events.types.AdEventInfoPricePrecisionAdapter
import com.elvelin.inventory.navidad.core.events.types.AdEventInfoRevenueSourceAdapter
import com.elvelin.inventory.navidad.core.events.types.AdEventInfoTypeAdapter
import com.elvelin.inventory.navidad.o7.config.AdAdapterTypeAdapter
import com.elvelin.inventory.navidad.o7.config.BigDecimalAdapter
import com.elvelin.inventory.navidad.o7.config.DurationAdapter
import com.elvelin.inventory.navidad.o7.config.MoshiParser
import com.elvelin.inventory.navidad.o7.config.StopConditionAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object Json {

    /**
     * Kotlin's lazy defaults to synchronized initialization, so concurrent first callers share a
     * single Moshi build.
     */
    private val parserDelegate : Lazy<MoshiParser> = lazy {
        // Moshi consults adapters added earlier first, so SkipInvalidElementsListAdapter.FACTORY
        // gets the first chance at annotated List types.
        MoshiParser(
            Moshi.Builder()
                .add(SkipInvalidElementsListAdapter.FACTORY)
                .add(MoshiObjectAdapter())
                .add(StopConditionAdapter())
                .add(AdAdapterTypeAdapter())
                .add(DurationAdapter())
                .add(BigDecimalAdapter())
                .add(AdEventInfoPricePrecisionAdapter())
                .add(AdEventInfoTypeAdapter())
                .add(AdEventInfoRevenueSourceAdapter())
                .add(BidTypeAdapter())
                .add(DspCreativeAdapterFactory())
                // The @JsonClass model classes: their generated adapter where one stands, else reflection.
                .add(KotlinJsonAdapterFactory())
                .build()
        )
    }

    /**
     * Every read returns the same cached instance.
     */
    val parser : JsonParser
        get() = parserDelegate.value
}
