/*
 * Re-exposes three objects from felis' core component to the SDK's graph. Each provider is
 * unscoped, so FelisCoreComponent.getInstance() is asked again on every injection.
 */
package com.elvelin.inventory.navidad.di

import android.content.SharedPreferences
import com.elvelin.felis.core.di.FelisCoreComponent
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.networking.servicediscovery.ServiceDiscovery
import dagger.Module
import dagger.Provides

/** What the SDK takes from felis' core graph, which FelisCore.initialize built before the SDK's. */
@Module
internal object FelisModule {
    @Provides
    fun provideEnvironmentInfo(): EnvironmentInfo = FelisCoreComponent.getInstance().getEnvironmentInfo()

    @Provides
    fun provideServiceDiscovery(): ServiceDiscovery = FelisCoreComponent.getInstance().getServiceDiscovery()

    @Provides
    @AppPreferences
    fun provideAppPreferences(): SharedPreferences = FelisCoreComponent.getInstance().getAppPreferences()
}
