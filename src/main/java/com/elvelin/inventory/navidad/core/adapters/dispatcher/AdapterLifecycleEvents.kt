/*
 * Assembles adapter lifecycle telemetry events and their payloads. adapterLifecycleEvent reads an
 * adapter's request context and, for RTB adapters, its winning bid context, and fills a
 * LifecycleEvent whose optional fields default to null. toLifecycleAdInfoPayload narrows the SDK's
 * AdInfo for the event. lifecycleContextJson encodes the auction score and floor data as a JSON
 * string for an event's context argument. The only shared state is the EMPTY_DATA sentinel and the
 * lazily built Moshi adapter.
 */
package com.elvelin.inventory.navidad.core.adapters.dispatcher

import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.logger.internalTelemetry
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleAdInfoPayload
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.sirius.api.AdInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.math.BigDecimal

import timber.log.Timber

/** Event data with every field null; such data is omitted from the event. */
private val EMPTY_DATA = LifecycleEventDataPayload()

/** Builds the common adapter lifecycle event. */
internal fun adapterLifecycleEvent(
    eventId: String,
    adAdapter: AdAdapter,
    latencyMs: Long? = null,
    reason: String? = null,
    errorMessage: String? = null,
    floorPrice: Double? = null,
    filterReason: String? = null,
    displayStrategy: String? = null,
    context: String? = null,
    /** Attach the adapter's [AdInfo]. */
    logAd: Boolean = false,
    /** Attach the winning bid's auctionId / networkId (RTB adapters only). */
    isRtbLoader: Boolean = false,
    /**
     * The adunit id for the event. Defaults to the request context's ad-unit id.
     */
    adUnitId: String? = null,
): LifecycleEvent {
    // A null request context is allowed, and every field read from it then becomes null. Explicit
    // adUnitId or floorPrice arguments take priority over the context values.
    val ctx = adAdapter.requestContext
    // This is null for adapters that are not an RtbAdAdapter or have no winning context, so
    // isRtbLoader then leaves rtbId and networkId null.
    val rtbContext = (adAdapter as? RtbAdAdapter)?.winningContext
    // adInfo is null both when logAd is false and when the adapter has no AdInfo.
    // eventData is compared to EMPTY_DATA with equals, so setting any single field keeps the whole
    // payload.
    return LifecycleEvent(
        eventId = eventId,
        durationMillis = latencyMs,
        adUnitId = adUnitId ?: ctx?.adUnit?.id,
        sdkId = adAdapter.creationContext.common.sdkId,
        adProviderId = adAdapter.adProviderId,
        failReason = reason,
        adInfo = if (logAd) adAdapter.adInfo.toLifecycleAdInfoPayload() else null,
        eventData = LifecycleEventDataPayload(
            selectionId = ctx?.selectionId,
            selectorId = ctx?.adSelectorId,
            cacherId = ctx?.cacherId,
            floorPrice = floorPrice ?: ctx?.blockFloorPrice,
            // Bid identity is stamped only when requested; rtbId is the auction id.
            rtbId = if (isRtbLoader) rtbContext?.eventData?.get("auctionId") else null,
            networkId = if (isRtbLoader) rtbContext?.bidder?.networkId else null,
            errorMessage = errorMessage,
            displayStrategy = displayStrategy,
            filterReason = filterReason,
            // The adapter's own instance id; null for adapters that are not a BaseAdAdapter.
            adapterInstanceId = (adAdapter as? BaseAdAdapter)?.adapterInstanceId,
            context = context,
        ).takeIf { it != EMPTY_DATA },  // collapse to null when all fields are null
    )
}

/** The stored timestamp when positive, else the load-resolved timestamp. */
internal fun RequestContext.storedBaseline(): Long =
    storedTimestamp.takeIf { it > 0 } ?: adLoadResolvedTimestamp

/** Maps the SDK's [AdInfo] to the schema's narrowed [LifecycleAdInfoPayload] projection. */
fun AdInfo?.toLifecycleAdInfoPayload(): LifecycleAdInfoPayload? =
    if (this == null) null else
    LifecycleAdInfoPayload(
        valuationMethod = adImpressionValue?.valuationMethod?.name?.lowercase(),
        impressionValue = adImpressionValue?.value?.toDouble(),
        currency = adImpressionValue?.currency,
        adNetworkName = adNetworkName,
    )

/**
 * Builds the `adp-ad-requested` `context` field as serialized JSON. Returns null when nothing is
 * known. `aS` is the auction score `s × sAF`; `fPD` is the floor price data when not empty.
 */
internal fun lifecycleContextJson(
    score: Double?,
    scoreAdjustmentFactor: Double?,
    floorPriceData: Map<String, Any>?,
): String? {
    // aS is derived only when both inputs exist: score 2.0 and factor 0.5 give aS 1.0. If either
    // is missing, aS is left out, but the known input is still written.
    val auctionScore =
        if (score != null && scoreAdjustmentFactor != null) score * scoreAdjustmentFactor else null
    // Keys are inserted in the order s, sAF, aS, fPD, and buildMap keeps that order, so the JSON
    // object lists them the same way.
    val map = buildMap<String, Any> {
        score?.let { put("s", it) }
        scoreAdjustmentFactor?.let { put("sAF", it) }
        auctionScore?.let { put("aS", it) }
        // An empty floor map counts as absent.
        floorPriceData?.takeIf { it.isNotEmpty() }?.let { put("fPD", it) }
    }
    // With no inputs the result is null rather than an empty JSON object.
    if (map.isEmpty()) return null
    // An encode failure is logged and yields a null context instead of propagating.
    return kotlin.runCatching { contextMapAdapter.toJson(map) }
        .onFailure { e ->
            Timber.internalTelemetry.e(e, "[LifecycleTelemetry] failed to encode adp-ad-requested context")
        }
        .getOrNull()
}

/** Adapter for Map<String, Any> serialization in lifecycleContextJson. */
private val contextMapAdapter by lazy {
    // BigDecimal values are written as unquoted JSON numbers, never quoted strings.
    val moshi = Moshi.Builder()
        .add(BigDecimal::class.java, object : JsonAdapter<BigDecimal>() {
            override fun fromJson(reader: JsonReader): BigDecimal = BigDecimal(reader.nextString())
            override fun toJson(writer: JsonWriter, value: BigDecimal?) {
                // JsonWriter.value(Number) writes the decimal as a bare number literal.
                if (value == null) writer.nullValue() else writer.value(value)
            }
        })
        .build()
    // Values typed Any are written by their runtime class, so Doubles, nested maps and BigDecimals
    // inside floor data all serialize. The adapter is built on first use inside runCatching, so a
    // build failure is also caught.
    moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
}
