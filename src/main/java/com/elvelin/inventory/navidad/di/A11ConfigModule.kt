/*
 * Binds the config fetcher and networking service interfaces to their implementations for Dagger;
 * the fetcher is one instance per component, while the networking binding adds no scope of its
 * own.
 */
package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcherImpl
import com.elvelin.inventory.navidad.o7.services.NetworkingService
import com.elvelin.inventory.navidad.o7.services.NetworkingServiceImpl
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** The inventory config: its fetcher and the networking it fetches with. */
@Module
internal object A11ConfigModule {
    @Provides
    @Singleton
    fun provideConfigFetcher(impl: A11ConfigFetcherImpl): A11ConfigFetcher = impl

    @Provides
    fun provideNetworkingService(impl: NetworkingServiceImpl): NetworkingService = impl
}
