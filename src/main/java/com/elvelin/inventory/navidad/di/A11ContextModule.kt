/*
 * Supplies one publisher-provided signals context per component, built with its no-argument
 * constructor, so every injection within the component gets the same instance.
 */
package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** The publisher's signals about the user. */
@Module
internal object A11ContextModule {
    @Provides
    @Singleton
    fun providePublisherProvidedSignalsContext(): A11PublisherProvidedSignalsContext =
        A11PublisherProvidedSignalsContext()
}
