/*
 * Builds the yield-optimizer chain. A cacher configuration factory sits over the price-discovery
 * state store and per-ad-unit timeout grace stores kept in the app preferences. The yield
 * optimizer factory takes that factory together with the adapter registry, task executor, app
 * lifecycle and lifecycle telemetry.
 */
package com.elvelin.inventory.navidad.di

import android.content.SharedPreferences
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.yieldoptimizer.CacherConfigurationFactory
import com.elvelin.inventory.navidad.core.yieldoptimizer.DefaultYieldOptimizerFactory
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizerFactory
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.SharedPreferencesTimeoutGraceEmaStore
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** The yield optimizers of the ad units: one factory, so each ad unit keeps its one cacher. */
@Module
internal object AdSelectionComponentsModule {
    /**
     * The lambda builds a new SharedPreferencesTimeoutGraceEmaStore each time it is called,
     * handing it the ad unit id it was called with. Every such store shares the one app
     * preferences instance.
     */
    @Provides
    @Singleton
    fun provideCacherConfigurationFactory(
        stateStore: PriceDiscoveryStateStore,
        @AppPreferences prefs: SharedPreferences,
    ): CacherConfigurationFactory =
        CacherConfigurationFactory(stateStore) { adUnitId -> SharedPreferencesTimeoutGraceEmaStore(prefs, adUnitId) }

    /**
     * The arguments are passed by position, so their order must match
     * DefaultYieldOptimizerFactory's constructor.
     */
    @Provides
    @Singleton
    fun provideYieldOptimizerFactory(
        adAdapterRegistry: AdAdapterRegistry,
        cacherConfigurationFactory: CacherConfigurationFactory,
        taskExecutorService: TaskExecutorService,
        appLifecycleProvider: AppLifecycleProvider,
        lifecycleTelemetry: LifecycleTelemetryService,
    ): YieldOptimizerFactory = DefaultYieldOptimizerFactory(
        adAdapterRegistry, cacherConfigurationFactory, taskExecutorService, appLifecycleProvider, lifecycleTelemetry,
    )
}
