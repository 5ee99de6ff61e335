/*
 * The types the ad cacher speaks in: its configuration, its messages and states, the loader it
 * drives and the observers it reports to.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.sirius.api.AdInfo
import java.math.BigDecimal
import kotlin.time.Duration

data class CacherConfiguration(
    val adCalls: List<AdCall>,
    val adCacheCapacity: Int = 1,
    val maxConcurrentAdCalls: Int = 1,
    val timeoutGrace: Duration = Duration.ZERO,
    val timeoutGraceSigma: Double? = null,
    val timeoutGraceEmaFactor: Double? = null,
    val timeoutGraceEmaAlpha: Double? = null,
    /** Show intervals longer than this are not learned by the grace EMA. */
    val timeoutGraceEmaMax: Duration? = null,
    /** How long a load request may wait for an ad; null waits for the loads to end. */
    val notificationTimeout: Duration? = null,
    val noFill: NoFillConfig = NoFillConfig(),
    val updateOn: UpdateOn = UpdateOn.LOAD,
    val minSettingFloorPriceThreshold: BigDecimal? = null,
)

/**
 * When consecutive no-fills put the cacher to sleep: after [sleepAfterNoFillsEpsilon] no-fills at
 * prices up to [epsilon], or after [sleepAfterNoFillsGeneric] no-fills of any price.
 */
data class NoFillConfig(
    val epsilon: BigDecimal = DEFAULT_EPSILON,
    val sleepAfterNoFillsEpsilon: Int = 3,
    val sleepAfterNoFillsGeneric: Int = 10,
) {
    companion object {
        @JvmField val DEFAULT_EPSILON: BigDecimal = BigDecimal("0.01")
    }
}

/** Which results move price discovery: fills at load time, reported revenue, or both. */
enum class UpdateOn(val updatesOnLoad: Boolean, val updatesOnAdRevenue: Boolean) {
    LOAD(true, false),
    AD_REVENUE(false, true),
    BOTH(true, true);

    companion object {
        /** The config value ("load", "adRevenue", "both"); anything else is [LOAD]. */
        fun fromConfig(value: String?): UpdateOn = when (value?.lowercase()) {
            "adrevenue", "ad_revenue", "revenue" -> AD_REVENUE
            "both" -> BOTH
            else -> LOAD
        }
    }
}

enum class CacherState { Initialized, Loading, Sleeping, LoadingGrace, Backgrounded }

sealed class CacherMessage {
    data class Load(val floorPrice: BigDecimal?, val callback: AdLoadCallback) : CacherMessage()
    data class Deactivate(val adCallId: String, val onProcessed: (Boolean) -> Unit) : CacherMessage()
    object ShowRequested : CacherMessage()
    data class MarkShown(val adCallId: String) : CacherMessage()
    data class CachedAdConsumed(val adCallId: String) : CacherMessage()
    data class MarkRevenue(val adCallId: String, val revenue: BigDecimal) : CacherMessage()
    data class LoadResult(val adCallId: String, val adapter: AdAdapter, val outcome: Outcome) : CacherMessage() {
        sealed class Outcome {
            data class Loaded(val adInfo: AdInfo, val fillPrice: BigDecimal?) : Outcome()
            data class Failed(val error: AdLoaderError) : Outcome()
            object Timeout : Outcome()
        }
    }
    data class Reconfigure(
        val configuration: CacherConfiguration,
        val priceDiscovery: PriceDiscovery,
        val adapterFactories: Map<String, () -> AdAdapter>,
    ) : CacherMessage()
    data class ForegroundChanged(val isForeground: Boolean) : CacherMessage()
    object ExpiryCheck : CacherMessage()
    object GraceExpired : CacherMessage()
    object NotificationTimeoutExpired : CacherMessage()
    object Shutdown : CacherMessage()
}

/** Receives the end of one cacher load request. */
interface AdLoadCallback {
    fun onLoadFinished(result: AdSelectorResults)
}

/** Loads one adapter for one ad call. */
interface AdLoader {
    /** The activity to load in and how to build each call's request context. */
    fun bind(activity: android.app.Activity, requestContextFactory: (AdCall, BigDecimal?) -> com.elvelin.inventory.navidad.core.selection.RequestContext)

    fun load(
        adapter: AdAdapter,
        adCall: AdCall,
        floor: BigDecimal?,
        callback: AdLoaderCallback,
        eventData: Map<String, Any?>,
        publisherFloorPrice: BigDecimal?,
    )

    fun cleanup(adapter: AdAdapter)

    /** The cacher gave up waiting for this adapter. */
    fun notifyLoadTimeout(adapter: AdAdapter)
}

interface AdLoaderCallback {
    /** [fillPrice] is the raw (per-impression) price of the ad, when the network tells it. */
    fun adLoaded(adCallId: String, adInfo: AdInfo, fillPrice: BigDecimal?, adapter: AdAdapter)
    fun adLoadFailed(adCallId: String, error: AdLoaderError, adapter: AdAdapter)
}

sealed class AdLoaderError {
    object NoFill : AdLoaderError() { override fun toString() = "NoFill" }
    object Timeout : AdLoaderError() { override fun toString() = "Timeout" }
    data class Error(val message: String?) : AdLoaderError()
}

/** Why a cacher load request failed. */
sealed class A11AdLoadError {
    object NoFill : A11AdLoadError()
    object Timeout : A11AdLoadError()
    data class Failed(val error: AdLoaderError.Error) : A11AdLoadError()

    fun toSelectorResult(): AdSelectorResults = when (this) {
        NoFill -> AdSelectorResults.FINISHED_NO_FILL
        Timeout -> AdSelectorResults.FINISHED_TIMEOUT
        is Failed -> AdSelectorResults.FINISHED_FAIL
    }
}

/** A loaded ad was cached and is offered to storage; [onConsumed] is called when it is taken. */
fun interface CachedAdObserver {
    fun onAdCached(adapter: AdAdapter, price: BigDecimal?, onConsumed: () -> Unit)
}

/** A cached ad expired and was dropped after [ageMs]. */
fun interface PurgedAdObserver {
    fun onAdPurged(adapter: AdAdapter, ageMs: Long)
}
