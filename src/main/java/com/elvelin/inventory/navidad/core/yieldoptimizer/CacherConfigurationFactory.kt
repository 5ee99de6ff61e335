/*
 * Builds the ad cacher's parts from an ad unit's yield optimizer config: the ad calls, the cacher
 * configuration, the price discovery strategy and the adapter factories of the ad calls.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.GenericDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.GenericFixedPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridFixedPriceDiscovery
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CacherConfiguration
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.NoFillConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.TimeoutGraceEma
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.UpdateOn
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.CacherConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.HybridDynamicConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryStrategy
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** Everything one ad cacher is made of. */
class CacherComponents(
    val configuration: CacherConfiguration,
    val priceDiscovery: PriceDiscovery,
    val adapterFactories: Map<String, () -> AdAdapter>,
    val retriever: AdCacheRetriever,
    val timeoutGraceEmaStore: TimeoutGraceEma.Store?,
)

/**
 * Throws IllegalArgumentException (or IllegalStateException) for a config it cannot build, such as
 * a search strategy without search points.
 */
class CacherConfigurationFactory(
    private val stateStore: PriceDiscoveryStateStore,
    private val timeoutGraceEmaStoreFor: (adUnitId: String) -> TimeoutGraceEma.Store?,
) {
    /**
     * Only ad calls with an adapter factory are kept; ad calls of the priority networks come first,
     * in the networks' order, the others keep the config order.
     */
    fun create(
        adUnitId: String,
        yieldOptimizerConfig: YieldOptimizerConfig,
        filteredAdapters: Map<String, () -> AdAdapter?>,
        initialConfigPriorityNetworks: List<String>?,
    ): CacherComponents {
        // A null priority list counts as empty, so then no network is prioritized and every config
        // keeps its config order.
        val priority = initialConfigPriorityNetworks.orEmpty()
        // Configs whose ad call has no entry in filteredAdapters are dropped before sorting. The
        // sort key is the network's index in the priority list, and unlisted networks get
        // priority.size, one past the last. Because sortedBy is stable, equal keys keep config
        // order. Example: priority [B, A] with configs of networks A, C, B gives keys 1, 2, 0 and
        // the order B, A, C.
        val callConfigs = yieldOptimizerConfig.adAdapterConfigs
            .filter { it.adCall in filteredAdapters }
            .sortedBy { config -> priority.indexOf(config.networkId).let { if (it < 0) priority.size else it } }
        // The ad calls keep this sorted order, and the cacher configuration receives them in it.
        val adCalls = callConfigs.map { it.toAdCall() }
        // getValue cannot miss here because the filter above kept only ad calls present in
        // filteredAdapters. If two configs share an ad call id, associate keeps the last one.
        val adapterFactories = adCalls.associate { adCall ->
            val factory = filteredAdapters.getValue(adCall.id)
            // The wrapper calls the nullable factory on each use and turns a null adapter into an
            // IllegalStateException naming the ad call, which lets the map hold non-null
            // factories.
            adCall.id to { checkNotNull(factory()) { "no adapter for ad call ${adCall.id}" } }
        }
        // A missing cacher config falls back to CacherConfig's defaults.
        val cacherConfig = yieldOptimizerConfig.cacherConfig ?: CacherConfig()
        // Only fixed ad calls, those whose config has a floor price, get an entry here, so the
        // fixed strategies see no floor for dynamic ad calls.
        val floorPrices = adCalls.mapNotNull { call -> (call.callType as? AdCallType.Fixed)?.let { call.id to it.floorPrice } }.toMap()
        // The timeout grace EMA store is looked up per ad unit and may be null.
        return CacherComponents(
            configuration = cacherConfig.toConfiguration(adCalls),
            priceDiscovery = createPriceDiscovery(
                yieldOptimizerConfig.priceDiscoveryConfig ?: PriceDiscoveryConfig(), adUnitId, adCalls, floorPrices
            ),
            adapterFactories = adapterFactories,
            retriever = SimpleRetriever(),
            timeoutGraceEmaStore = timeoutGraceEmaStoreFor(adUnitId),
        )
    }

    /**
     * Search and hybrid strategies keep their learned state in the shared stateStore under the ad
     * unit id, while the fixed strategy only gets an ad call order and floors.
     */
    private fun createPriceDiscovery(
        config: PriceDiscoveryConfig,
        adUnitId: String,
        adCalls: List<AdCall>,
        floorPrices: Map<String, java.math.BigDecimal>,
    ): PriceDiscovery = when (config.type) {
        // With no configured order, the fixed ad calls are sorted by ascending floor price, so the
        // walk starts at the highest floor. Example: floors a=0.5, b=2.0, c=1.0 give [a, c, b],
        // walked b, c, a.
        PriceDiscoveryStrategy.FIXED -> GenericFixedPriceDiscovery(
            // The strategy walks its order from the last (highest) entry down.
            adCallOrder = config.adCallOrder.ifEmpty { floorPrices.entries.sortedBy { it.value }.map { it.key } },
            floorPrices = floorPrices,
        )
        // A missing search point list or default price throws IllegalArgumentException with the
        // messages below. The penalty box stays off unless the config forces it.
        PriceDiscoveryStrategy.SEARCH -> GenericDynamicPriceDiscovery(
            searchPoints = requireNotNull(config.searchPoints) { "search price discovery needs search points" },
            defaultPrice = requireNotNull(config.defaultPrice) { "search price discovery needs a default price" },
            adUnitId = adUnitId,
            stateStore = stateStore,
            penaltyBoxForced = config.penaltyBoxForced ?: false,
        )
        // Throws when the hybrid dynamic config is missing (see createHybrid).
        PriceDiscoveryStrategy.HYBRID -> createHybrid(config.hybridDynamicConfig, adUnitId)
        // Wraps a hybrid dynamic strategy built from the same hybrid config, so it throws in the
        // same way when that config is missing. The snap percent defaults to DEFAULT_SNAP_PERCENT,
        // and the strategy gets the fixed ad calls' floors.
        PriceDiscoveryStrategy.HYBRID_FIXED -> HybridFixedPriceDiscovery(
            inner = createHybrid(config.hybridDynamicConfig, adUnitId),
            snapPercent = config.fixedHybridConfig?.snapPercent ?: DEFAULT_SNAP_PERCENT,
            floorPrices = floorPrices,
        )
    }

    private fun createHybrid(config: HybridDynamicConfig?, adUnitId: String): HybridDynamicPriceDiscovery {
        // When config is null, requireNotNull throws IllegalArgumentException with this message;
        // otherwise it smart-casts config to non-null for the constructor below.
        requireNotNull(config) { "hybrid price discovery needs its hybrid dynamic config" }
        // Each tuning value is passed through unchanged, except the cold mode, which is converted
        // from its backend value.
        return HybridDynamicPriceDiscovery(
            coldMode = HybridDynamicPriceDiscovery.ColdModeBehavior.fromBackendValue(config.coldMode),
            price = config.price,
            emaAlpha = config.emaAlpha,
            adjustment = config.adjustment,
            nFloors = config.nFloors,
            safeFloorPercent = config.safeFloorPercent,
            nFillsSwitch = config.nFillsSwitch,
            targetFillRates = config.targetFillRates,
            learningRate = config.learningRate,
            priorStrength = config.priorStrength,
            outlierZThreshold = config.outlierZThreshold,
            adUnitId = adUnitId,
            stateStore = stateStore,
        )
    }

    /**
     * A config floor price makes the ad call fixed at that floor; otherwise it is dynamic. A
     * missing max age or load timeout takes AdCall's default, and only a configured ceiling in
     * micros adds an AdMob output extension.
     */
    private fun AdCallConfig.toAdCall() = AdCall(
        id = adCall,
        callType = floorPrice?.let { AdCallType.Fixed(it) } ?: AdCallType.Dynamic,
        maxAge = maxAge ?: AdCall.DEFAULT_MAX_AGE,
        loadTimeout = adapterLoadTimeout ?: AdCall.DEFAULT_LOAD_TIMEOUT,
        outputExt = ceilMicros?.let { AdCallOutputExt.AdMob(it) },
    )

    /**
     * The second-based settings become Durations, and a missing callback timeout leaves
     * notificationTimeout null. The EMA maximum comes from TIMEOUT_GRACE_EMA_MAX, not from the
     * config, and the update-on setting is parsed by UpdateOn.fromConfig.
     */
    private fun CacherConfig.toConfiguration(adCalls: List<AdCall>) = CacherConfiguration(
        adCalls = adCalls,
        adCacheCapacity = adCacheCapacity,
        maxConcurrentAdCalls = maxConcurrentAdCalls,
        timeoutGrace = timeoutGraceSeconds.seconds,
        timeoutGraceSigma = timeoutGraceSigma,
        timeoutGraceEmaFactor = timeoutGraceEmaFactor,
        timeoutGraceEmaAlpha = timeoutGraceEmaAlpha,
        timeoutGraceEmaMax = TIMEOUT_GRACE_EMA_MAX,
        notificationTimeout = callbackTimeoutSeconds?.seconds,
        noFill = NoFillConfig(epsilon, sleepAfterNoFillsEpsilon, sleepAfterNoFillsGeneric),
        updateOn = UpdateOn.fromConfig(updateOn),
        minSettingFloorPriceThreshold = minSettingFloorPriceThreshold,
    )

    private companion object {
        // The snap percent the hybrid fixed strategy gets when the config has no fixed hybrid snap
        // percent.
        const val DEFAULT_SNAP_PERCENT = 0.1
        /** Show intervals above this are not learned, and the learned grace never exceeds it. */
        val TIMEOUT_GRACE_EMA_MAX: Duration = 10.minutes
    }
}
