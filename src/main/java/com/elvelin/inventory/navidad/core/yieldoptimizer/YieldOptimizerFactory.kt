package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.o7.config.AdUnit
import java.util.concurrent.ConcurrentHashMap

interface YieldOptimizerFactory {
    /** The yield optimizer of the ad unit. */
    fun createInstance(adUnitConfig: AdUnit): YieldOptimizer
}

/**
 * Keeps one optimizer (and so one ad cacher) per ad unit id for the life of the factory, so that
 * selection runs reuse the running cacher instead of starting another one each time.
 */
class DefaultYieldOptimizerFactory(
    private val adAdapterRegistry: AdAdapterRegistry,
    private val cacherConfigurationFactory: CacherConfigurationFactory,
    private val taskExecutorService: TaskExecutorService,
    private val appLifecycleProvider: AppLifecycleProvider,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : YieldOptimizerFactory {
    private val instances = ConcurrentHashMap<String, YieldOptimizer>()

    override fun createInstance(adUnitConfig: AdUnit): YieldOptimizer =
        instances.getOrPut(adUnitConfig.adUnit.id) {
            DefaultYieldOptimizer(
                adAdapterRegistry,
                cacherConfigurationFactory,
                DefaultYieldOptimizer.productionAdLoaderFactory(taskExecutorService),
                DefaultYieldOptimizer.productionCacherFactory(taskExecutorService.scope, appLifecycleProvider, lifecycleTelemetry),
            )
        }
}
