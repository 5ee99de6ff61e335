package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.o7.services.AdProviderService
import com.elvelin.inventory.navidad.o7.services.AdProviderServiceImpl
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** The registry of external networks' proxy factories: one, so registrations and lookups meet. */
@Module
internal object InternalServiceModule {
    @Provides
    @Singleton
    fun provideAdProviderService(impl: AdProviderServiceImpl): AdProviderService = impl
}
