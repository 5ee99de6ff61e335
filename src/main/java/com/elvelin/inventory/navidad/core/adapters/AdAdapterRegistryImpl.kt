/*
 * Turns ad unit configuration into ad adapters. Each adapter config is mapped to a factory
 * implementation type and matched to an injected factory, then the adapter is created from a
 * context built from the publisher config, a selector config and a filter list. Disabled adapters
 * are skipped and reported as filtered through lifecycle telemetry, while configs with no factory
 * or no adapter are collected as missing. The public methods differ in where the adapter and
 * selector configs come from and in whether they return adapters or factory lambdas. All of them
 * share reportedAdUnitMissingAdapters, so each ad unit's missing list is logged at most once per
 * instance.
 */
package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.core.factories.AdAdapterFilterFactory
import com.elvelin.inventory.navidad.core.selection.AdSelectors
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.di.annotation.AdapterFactory
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.util.ArrayList
import java.util.LinkedHashMap
import javax.inject.Inject
import kotlin.time.DurationUnit
import timber.log.Timber

/**
 * Every factory dependency is nullable. getAdapterFactory returns null only when no explicit,
 * bidding or RTB factory matches and defaultFactory is also null.
 */
internal class AdAdapterRegistryImpl @Inject constructor(
    private val factories: Set<@JvmSuppressWildcards AdAdapterFactory>?,
    @AdapterFactory.External private val defaultFactory: AdAdapterFactory?,
    @AdapterFactory.ExternalBidding private val defaultBiddingFactory: AdAdapterFactory?,
    @AdapterFactory.Rtb private val rtbAdAdapterFactory: AdAdapterFactory?,
    private val filterFactory: AdAdapterFilterFactory,
    private val lifecycleTelemetry: LifecycleTelemetryService
) : AdAdapterRegistry {
    /**
     * YO_SELECTOR_ID is the id of the selector config that getAdAdapterFactoriesForYo builds for
     * itself, because that method receives ad call configs but no selector config.
     */
    private companion object {
        @Deprecated("")
        const val YO_SELECTOR_ID = "yield_optimizer"
    }

    /**
     * Holds the ad unit ids whose missing adapters have already been logged. Entries are only ever
     * added, so after its first report an ad unit stays silent for the life of this instance.
     */
    private val reportedAdUnitMissingAdapters: MutableList<String> = ArrayList()

    /**
     * Builds adapters for the selector named by adSelectors.systemName, and the returned list
     * keeps the order of the selector's adapter configs.
     */
    override fun getAdAdapters(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adSelectors: AdSelectors,
        taskExecutorService: TaskExecutorService
    ): List<AdAdapter> {
        logger().debug("getAdAdapters() - Entry")
        val selectorConfig = config.adSelectorConfigs[adSelectors.systemName]

        // An ad unit with no config for this selector yields no adapters, and nothing is recorded
        // as missing.
        if (selectorConfig == null) {
            logger().debug("No selector configuration")
            return emptyList()
        }

        val missingAdapters: MutableList<String> = ArrayList()
        val adAdapters: MutableList<AdAdapter> = ArrayList()

        for (adAdapterConfig in selectorConfig.adAdapterConfigs) {
            val adapterFactoryImpl = AdAdapterFactoryImpls.convertFromBeToType(adAdapterConfig.factoryImplementation)
            val adapterFactory = getAdapterFactory(adAdapterConfig, adapterFactoryImpl)

            if (adapterFactory != null) {
                val creationContext = AdapterCreationContext.createFrom(
                    publisherAdConfig,
                    adAdapterConfig,
                    selectorConfig,
                    filterFactory.createInstanceList(adAdapterConfig),
                )

                // A factory can match and still return null; that case is handled like having no
                // factory, and the provider id is listed as missing.
                val adAdapter = adapterFactory.createAdapter(creationContext)
                if (adAdapter != null) {
                    // A non-null disabled value means the adapter is dropped from the result and
                    // reported with its filterReason. It is not counted as missing.
                    if (adAdapter.disabled != null) {
                        Timber.client("adapters").d("${adAdapterConfig.adProviderId} adapter is disabled and therefore skipped. ${adAdapter.disabled?.message}")
                        reportAdRequestFiltered(adAdapter, config.id)
                    } else {
                        adAdapters.add(adAdapter)
                    }
                } else {
                    missingAdapters.add(adAdapterConfig.adProviderId)
                }
            } else {
                missingAdapters.add(adAdapterConfig.adProviderId)
            }
        }

        // Example: configs for providers a, b and c where only b has a factory give
        // missingAdapters [a, c]. The first call for this unit logs that list, and later calls for
        // the same unit id log nothing, even if a different set is missing.
        if (missingAdapters.isNotEmpty() && !reportedAdUnitMissingAdapters.contains(config.id)) {
            reportedAdUnitMissingAdapters.add(config.id)
            logger().info(LogMarkers.COMMON.marker, config.id + " is missing adapter implementations for: " + missingAdapters)
        }

        logger().debug("getAdAdapters(AdAdapters - $adAdapters) - Exit")
        return adAdapters
    }

    /**
     * Works like the overload above, but the adapter configs come from one block item and the
     * caller passes in the selector config. So there is no missing-selector early return and no
     * entry or exit logging.
     */
    override fun getAdAdapters(
        blockItemConfig: NavidAdConfig.BlockItemConfig,
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        taskExecutorService: TaskExecutorService
    ): List<AdAdapter> {
        val missingAdapters: MutableList<String> = ArrayList()
        val adAdapters: MutableList<AdAdapter> = ArrayList()

        for (adAdapterConfig in blockItemConfig.adAdapterConfigs) {
            val adapterFactoryImpl = AdAdapterFactoryImpls.convertFromBeToType(adAdapterConfig.factoryImplementation)
            val adapterFactory = getAdapterFactory(adAdapterConfig, adapterFactoryImpl)

            if (adapterFactory != null) {
                val creationContext = AdapterCreationContext.createFrom(
                    publisherAdConfig,
                    adAdapterConfig,
                    adSelectorConfig,
                    filterFactory.createInstanceList(adAdapterConfig),
                )

                val adAdapter = adapterFactory.createAdapter(creationContext)
                if (adAdapter != null) {
                    if (adAdapter.disabled != null) {
                        Timber.client("adapters").d("${adAdapterConfig.adProviderId} adapter is disabled and therefore skipped. ${adAdapter.disabled?.message}")
                        reportAdRequestFiltered(adAdapter, config.id)
                    } else {
                        adAdapters.add(adAdapter)
                    }
                } else {
                    missingAdapters.add(adAdapterConfig.adProviderId)
                }
            } else {
                missingAdapters.add(adAdapterConfig.adProviderId)
            }
        }

        if (missingAdapters.isNotEmpty() && !reportedAdUnitMissingAdapters.contains(config.id)) {
            reportedAdUnitMissingAdapters.add(config.id)
            logger().info(LogMarkers.COMMON.marker, config.id + " is missing adapter implementations for: " + missingAdapters)
        }

        return adAdapters
    }

    /**
     * Returns, for each provider id, a lambda that creates a fresh adapter on every call, so the
     * caller can build adapters later and more than once. The LinkedHashMap keeps the ad call
     * order; a repeated provider id replaces the earlier lambda but keeps its first position.
     */
    override fun getAdAdapterFactoriesForYo(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adCallConfigs: List<AdCallConfig>
    ): Map<String, () -> AdAdapter?> {
        logger().debug("getAdAdapterFactoriesForYo() - Entry")

        val missingAdapters: MutableList<String> = ArrayList()
        val factories = LinkedHashMap<String, () -> AdAdapter?>()

        // Every creation context built here shares this selector config, which carries only the
        // yield optimizer id.
        val adSelectorConfig = NavidAdConfig.AdSelectorConfig(YO_SELECTOR_ID)

        adCallConfigs.forEach { adCallConfig ->
            val adAdapterConfig = adCallConfig.toLegacyAdAdapterConfig()

            // A blank ad call id is recorded as missing without any factory lookup, and it shows
            // up in the log as a blank entry.
            if (adAdapterConfig.adProviderId.isBlank()) {
                missingAdapters.add(adAdapterConfig.adProviderId)
                return@forEach
            }

            val adapterFactoryImpl = AdAdapterFactoryImpls.convertFromBeToType(adAdapterConfig.factoryImplementation)
            val adapterFactory = getAdapterFactory(adAdapterConfig, adapterFactoryImpl)

            if (adapterFactory != null) {
                // The lambda captures the factory and the config, and builds a new creation
                // context and filter list each time it runs.
                val providerAdapter: () -> AdAdapter? = {
                    adapterFactory.createAdapter(
                        AdapterCreationContext.createFrom(
                            publisherAdConfig,
                            adAdapterConfig,
                            adSelectorConfig,
                            filterFactory.createInstanceList(adAdapterConfig),
                        )
                    )
                }

                // One adapter is created right away only to check that the factory gives an
                // enabled adapter. That adapter is not kept; only the lambda goes into the map.
                val adAdapter = providerAdapter()
                if (adAdapter != null) {
                    if (adAdapter.disabled != null) {
                        Timber.client("adapters").w("${adAdapterConfig.adProviderId} adapter is disabled and therefore skipped. ${adAdapter.disabled?.message}")
                        reportAdRequestFiltered(adAdapter, config.id)
                    } else {
                        factories[adAdapterConfig.adProviderId] = providerAdapter
                    }
                } else {
                    missingAdapters.add(adAdapterConfig.adProviderId)
                }
            } else {
                missingAdapters.add(adAdapterConfig.adProviderId)
            }
        }

        if (missingAdapters.isNotEmpty() && !reportedAdUnitMissingAdapters.contains(config.id)) {
            reportedAdUnitMissingAdapters.add(config.id)
            logger().info(LogMarkers.COMMON.marker, config.id + " is missing adapter implementations for: " + missingAdapters)
        }

        logger().debug("getAdAdapterFactoriesForYo(adCallIds=${factories.keys}) - Exit")

        return factories
    }

    /**
     * Maps a yield optimizer ad call onto the adapter config used by the factory path. The ad call
     * id becomes adProviderId, and the load timeout is cut to whole seconds, so 1500 ms becomes 1
     * while a null timeout stays null.
     */
    private fun AdCallConfig.toLegacyAdAdapterConfig(): NavidAdConfig.AdAdapterConfig {
        @Suppress("DEPRECATION")
        return NavidAdConfig.AdAdapterConfig(
            networkId = networkId,
            adProviderId = adCall,
            factoryImplementation = factoryImplementation,
            filters = filterList,
            placement = placement,
            ext = ext,
            valuationMethod = valuationMethod,
            blockItemPriceTarget = priceTarget,
            dataSharingAllowed = isDataSharingAllowed,
            adapterType = adapterType,
            adapterLoadTimeout = adapterLoadTimeout?.toInt(DurationUnit.SECONDS),
            creativeContentType = creativeContentType,
            iba = isIba
        )
    }

    /**
     * Does nothing for an enabled adapter. Otherwise it emits an int-ad-request-filtered event
     * carrying the adapter, its filter reason and the ad unit id.
     */
    private fun reportAdRequestFiltered(
        adAdapter: AdAdapter,
        adUnitId: String
    ) {
        val disabled = adAdapter.disabled ?: return

        lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "int-ad-request-filtered",
                adAdapter = adAdapter,
                reason = disabled.filterReason,
                adUnitId = adUnitId,
            )
        )
    }

    // Explicit factories take precedence, then bidding, then RTB, falling back to the default factory.
    private fun getAdapterFactory(
        adapterConfig: NavidAdConfig.AdAdapterConfig,
        implementation: AdAdapterFactoryImpls
    ): AdAdapterFactory? {
        // The lookup key is the config's sdkId paired with the implementation type. Explicit
        // factories are tried in the set's iteration order, and the first match wins.
        val sdkId = adapterConfig.sdkId

        if (factories != null) {
            for (factory in factories) {
                if (factory.isMatchingFactory(sdkId, implementation)) {
                    return factory
                }
            }
        }

        val biddingFactory =
            defaultBiddingFactory?.takeIf { it.isMatchingFactory(sdkId, implementation) }

        if (biddingFactory != null) {
            return biddingFactory
        }

        val rtbAdapterFactory =
            rtbAdAdapterFactory?.takeIf { it.isMatchingFactory(sdkId, implementation) }

        // defaultFactory is returned without an isMatchingFactory check, so when it is present it
        // receives every config that no other factory claims.
        return if (rtbAdapterFactory != null) {
            rtbAdapterFactory
        } else {
            defaultFactory
        }
    }
}
