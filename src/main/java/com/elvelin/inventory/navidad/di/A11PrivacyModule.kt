/*
 * Gives the graph one privacy service and one legislation service, the latter built by its @Inject
 * constructor from that same privacy service.
 */
package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.o7.services.LegislationService
import com.elvelin.inventory.navidad.o7.services.LegislationServiceImpl
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** The user's privacy choices and the legislation derived from them. */
@Module
internal object A11PrivacyModule {
    @Provides
    @Singleton
    fun providePrivacyService(): A11PrivacyService = A11PrivacyService()

    @Provides
    @Singleton
    fun provideLegislationService(impl: LegislationServiceImpl): LegislationService = impl
}
