package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoadCallback
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoader
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CachedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.DefaultAdLoader
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PurgedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Production [com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizer] wrapper around a single YO cascade plus internal selection lifecycle.
 *
 * Owns a single [com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher] instance built from a [com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig].
 * Creates components ([com.elvelin.inventory.navidad.core.yieldoptimizer.CacherComponents]), [com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoader],
 * and [com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher] from the first non-empty adapter set, then reconfigures them
 * in place when a refreshed config arrives.
 */
class DefaultYieldOptimizer internal constructor(
    private val adAdapterRegistry: AdAdapterRegistry,
    private val cacherConfigurationFactory: CacherConfigurationFactory,
    private val adLoaderFactory: AdLoaderFactory,
    private val cacherFactory: CacherFactory,
) : YieldOptimizer {

    /**
     * Guards lazy creation of the single [AdCacher], [AdLoader], and [CacherComponents] bundle
     * and its replacement when a newer YO config arrives.
     */
    private val initLock = Any()

    /**
     * Volatile because the notify methods and startSelection read these fields without holding
     * initLock.
     */
    @Volatile private var components: CacherComponents? = null

    @Volatile private var cacher: AdCacher? = null

    @Volatile private var loader: AdLoader? = null

    @Volatile private var lastConfig: YieldOptimizerConfig? = null

    /**
     * Starts the built-in selection path for an internal-only YO ad unit.
     *
     * Issues a single YO cascade through the loader bound to the supplied [activity].
     */
    override suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
    ): AdSelectorResults {
        // Checked before taking initLock, so a config without adapter configs never builds,
        // reconfigures or touches the shared cacher.
        if (config.adAdapterConfigs.isEmpty()) return AdSelectorResults.NO_ADAPTERS
        val resolvedComponents: CacherComponents =
            try {
                val result =
                    ensureInitialized(
                        adUnit = adUnit,
                        config = config,
                        adUnitConfig = adUnitConfig,
                        publisherAdConfig = publisherAdConfig,
                        adStorageController = adStorageController,
                    )
                // Null means the registry returned no factories or the built configuration has no
                // factories or ad calls; nothing was created or changed.
                if (result == null) return AdSelectorResults.NO_ADAPTERS
                result
            } catch (exception: IllegalArgumentException) {
                logInternal("startSelection: invalid YO config - ${exception.message}")
                return AdSelectorResults.INVALID_CONFIG
            } catch (exception: CancellationException) {
                // CancellationException must be rethrown before the IllegalStateException branch
                // because java.util.concurrent.CancellationException extends
                // IllegalStateException; in the other order a cancelled selection would be
                // reported as INVALID_CONFIG.
                throw exception
            } catch (exception: IllegalStateException) {
                logInternal(
                    "startSelection: invalid YO config - " +
                        "${exception::class.simpleName}: ${exception.message}",
                )
                return AdSelectorResults.INVALID_CONFIG
            }

        // These are read after initLock is released, so they hold whatever the latest
        // ensureInitialized or shutdown left; a null here throws IllegalStateException, which is
        // not caught.
        val serviceCacher = checkNotNull(cacher) { "cacher must exist after ensureInitialized" }
        val adLoader = checkNotNull(loader) { "loader must exist after ensureInitialized" }

        val selectionContext =
            SelectionContext(
                selectorControllerContext = selectorControllerContext,
                adUnitConfig = null,
                adStorageController = adStorageController,
                adType = adUnit.adUnit.type,
                selectionId = CACHER_SELECTION_ID,
            )

        // Builds the request context for each ad call the cacher issues; every call gets the next
        // request index and is tagged with this cacher's id.
        val requestCounter = AtomicInteger(0)
        // The loader is rebound to this selection's activity and request builder on every call,
        // and request indexes restart at 0 for each selection.
        adLoader.bind(activity) { adCall, priceFloor ->
            val ceilMicros = (adCall.outputExt as? AdCallOutputExt.AdMob)?.ceil
            RequestContext(
                selectionContext = selectionContext,
                requestIndex = requestCounter.getAndIncrement(),
                adUnit = adUnit.adUnit,
                rtbContexts = listOf(RtbContext()),
                keepConfigAgent = true,
                blockFloorPrice = priceFloor?.toDouble(),
                computedCeil = ceilMicros?.toDouble(),
            ).also { it.cacherId = serviceCacher.id }
        }

        return try {
            suspendCancellableCoroutine { continuation ->
                serviceCacher.load(
                    floorPrice =
                        getFloorPrice(selectorControllerContext.customParameters),
                    callback =
                        object : AdLoadCallback {
                            override fun onLoadFinished(result: AdSelectorResults) {
                                // The isActive guard means a callback that arrives after
                                // cancellation, or a second onLoadFinished, does not resume the
                                // continuation again.
                                if (continuation.isActive) continuation.resume(result)
                            }
                        },
                )
            }
        } catch (_: CancellationException) {
            // A cancelled selection ends as interrupted instead of propagating the cancellation.
            AdSelectorResults.FINISHED_INTERRUPTED
        }
    }

    /**
     * Builds — or rebuilds — the shared YO cacher components and loader when needed.
     *
     * When the config differs from the last applied one, the components are rebuilt and the
     * existing cacher is reconfigured; an invalid refreshed config keeps the current components.
     */
    private fun ensureInitialized(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController,
    ): CacherComponents? =
        synchronized(initLock) {
            val existing = components

            // Compared with equals, so a refreshed config equal to the last applied one returns
            // the current components with no rebuild.
            if (existing != null && config == lastConfig) return existing

            if (existing == null) {
                val initialComponents =
                    buildComponents(adUnit, config, adUnitConfig, publisherAdConfig) ?: return null
                val createdLoader = adLoaderFactory.create()
                val createdCacher =
                    cacherFactory.create(
                        components = initialComponents,
                        adLoader = createdLoader,
                        adUnit = adUnit.adUnit,
                        adStorageController = adStorageController,
                    )
                logInternal(
                    "ensureInitialized: adUnit=${adUnit.adUnit.id}, " +
                        "adapterFactories=${initialComponents.adapterFactories.size}",
                )
                // Fields are assigned only after loader and cacher creation succeed, so an
                // exception from a factory leaves every field untouched.
                components = initialComponents
                loader = createdLoader
                cacher = createdCacher
                lastConfig = config
                return initialComponents
            }

            // Rebuild from the refreshed config and either swap the shared cacher in place or keep
            // the current working components if the new config is invalid.
            val rebuilt =
                try {
                    // A null result also returns the existing components. lastConfig is left
                    // unchanged, so every later call with the same refreshed config rebuilds
                    // again.
                    buildComponents(adUnit, config, adUnitConfig, publisherAdConfig)
                } catch (exception: IllegalArgumentException) {
                    // Keep the current working components if a refreshed config is invalid.
                    logInternal(
                        "ensureInitialized: invalid refreshed YO config, keeping current - " +
                            "${exception.message}",
                    )
                    // Unlike the first build, an invalid refreshed config never reaches the caller
                    // as INVALID_CONFIG; the previous components keep serving.
                    return existing
                } catch (exception: CancellationException) {
                    // Same ordering rule as in startSelection: CancellationException is an
                    // IllegalStateException, so it must be rethrown before the branch below
                    // catches it.
                    throw exception
                } catch (exception: IllegalStateException) {
                    logInternal(
                        "ensureInitialized: invalid refreshed YO config, keeping current - " +
                            "${exception::class.simpleName}: ${exception.message}",
                    )
                    return existing
                }
                ?: return existing

            // Swap the rebuilt components into the shared cacher so later loads use them.
            cacher?.reconfigure(
                configuration = rebuilt.configuration,
                priceDiscovery = rebuilt.priceDiscovery,
                adapterFactories = rebuilt.adapterFactories,
            )
            logInternal(
                "ensureInitialized: reconfigured adUnit=${adUnit.adUnit.id}, " +
                    "adapterFactories=${rebuilt.adapterFactories.size}",
            )
            // The loader and cacher keep their instances across a refresh; only components and
            // lastConfig are replaced.
            components = rebuilt
            lastConfig = config
            rebuilt
        }

    /** Builds YO components from consumer-configured internal adapters and the current config. */
    private fun buildComponents(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
    ): CacherComponents? {
        val adapterFactories =
            adAdapterRegistry.getAdAdapterFactoriesForYo(
                config = adUnitConfig,
                publisherAdConfig = publisherAdConfig,
                adCallConfigs = config.adAdapterConfigs,
            )

        // An empty factory list means no selection can run; the caller maps null to NO_ADAPTERS.
        if (adapterFactories.isEmpty())
            return null

        val built =
            cacherConfigurationFactory.create(
                adUnitId = adUnit.adUnit.id,
                yieldOptimizerConfig = config,
                filteredAdapters = adapterFactories,
                initialConfigPriorityNetworks = adUnit.displayStrategy.priorityNetworks,
            )
        // The configuration factory may drop adapters or produce no ad calls; either case is
        // treated as having no adapters.
        if (built.adapterFactories.isEmpty() || built.configuration.adCalls.isEmpty())
            return null

        return built
    }

    /**
     * Forwards a show request to the cacher ([com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher.markShowRequested]).
     */
    override fun notifyShowRequested() {
        // No-op when no cacher exists, that is before the first successful selection or after
        // shutdown.
        cacher?.markShowRequested()
    }

    /** Marks a provider ad as shown in the cacher. */
    override fun notifyAdShown(adProviderId: String) {
        cacher?.markAdShown(adProviderId)
    }

    /**
     * Deactivates the provider's cached YO ad call; [onProcessed] gets `false` when no cacher exists.
     */
    override fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        // With no cacher, onProcessed is called at once with false on the calling thread.
        val serviceCacher = cacher ?: return onProcessed(false)
        serviceCacher.deactivateAdCall(adProviderId, onProcessed)
    }

    /** Records revenue for the given provider in the cacher. */
    override fun notifyAdRevenue(adProviderId: String, revenue: BigDecimal) {
        cacher?.markAdRevenue(adProviderId, revenue)
    }

    /** Shuts down the shared cacher and clears the cached YO state. */
    internal fun shutdown() {
        // Held under initLock so shutdown cannot interleave with a build; the next startSelection
        // then builds fresh components, loader and cacher.
        synchronized(initLock) {
            cacher?.shutdown()
            cacher = null
            loader = null
            components = null
            lastConfig = null
        }
    }

    /** Writes a debug message to the YO log. */
    private fun logInternal(message: String) {
        YoLog.d("DefaultYieldOptimizer", message)
    }

    internal companion object {
        /**
         * The same id is used for the selection context and for expiring purged results, so purges
         * match results stored by cacher selections.
         */
        const val CACHER_SELECTION_ID = 0L

        internal fun productionCacherFactory(
            parentScope: CoroutineScope,
            appLifecycleProvider: AppLifecycleProvider,
            lifecycleTelemetry: LifecycleTelemetryService,
            mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
        ): CacherFactory = CacherFactory { components, adLoader, adUnit, adStorageController ->
            AdCacher(
                configuration = components.configuration,
                priceDiscovery = components.priceDiscovery,
                adLoader = adLoader,
                appLifecycleProvider = appLifecycleProvider,
                adapterFactories = components.adapterFactories,
                retriever = components.retriever,
                cachedAdObserver = cachedAdObserver(adStorageController),
                purgedAdObserver = purgedAdObserver(adStorageController, lifecycleTelemetry),
                parentScope = parentScope,
                mainDispatcher = mainDispatcher,
                adUnit = adUnit,
                timeoutGraceEmaStore = components.timeoutGraceEmaStore,
            )
        }

        /**
         * The second observer argument is ignored; the result is stored against its owner and
         * onConsumed is passed through.
         */
        internal fun cachedAdObserver(adStorageController: AdStorageController) =
            CachedAdObserver { owner, _, onConsumed ->
                adStorageController.addAdCallResult(owner = owner, callback = onConsumed)
            }

        internal fun purgedAdObserver(
            adStorageController: AdStorageController,
            lifecycleTelemetry: LifecycleTelemetryService,
        ) = PurgedAdObserver { owner, reason ->
            adStorageController.expireAdResultForSelection(
                selectionId = CACHER_SELECTION_ID,
                adProviderId = owner.adProviderId,
            )
            // Emitted after the stored result is expired; the ad's age goes in as the latency.
            lifecycleTelemetry.emit(
                adapterLifecycleEvent(
                    eventId = "int-ad-cache-purge",
                    adAdapter = owner,
                    latencyMs = reason,
                ),
            )
        }

        internal fun productionAdLoaderFactory(
            taskExecutorService: TaskExecutorService,
        ): AdLoaderFactory =
            AdLoaderFactory {
                // Every create call returns a new DefaultAdLoader sharing the same task executor.
                DefaultAdLoader(
                    taskExecutorService = taskExecutorService,
                )
            }
    }

    /** Factory for [com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoader] instances. */
    internal fun interface AdLoaderFactory {
        fun create(): AdLoader
    }

    /** Factory for [com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher] instances. */
    internal fun interface CacherFactory {
        fun create(
            components: CacherComponents,
            adLoader: AdLoader,
            adUnit: AdUnits,
            adStorageController: AdStorageController,
        ): AdCacher
    }
}
