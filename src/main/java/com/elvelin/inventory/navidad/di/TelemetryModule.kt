/*
 * Binds one install-identity provider and builds one LifecycleTelemetryService on it, so all
 * lifecycle events read the same identity source.
 */
package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProviderImpl
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** Lifecycle telemetry and the install identity it stamps events with. */
@Module
internal object TelemetryModule {
    @Provides
    @Singleton
    fun provideInstanceProvider(impl: A11TelemetryInstanceProviderImpl): A11TelemetryInstanceProvider = impl

    /**
     * The service is built by hand rather than injected, and it takes the singleton provider bound
     * above.
     */
    @Provides
    @Singleton
    fun provideLifecycleTelemetryService(instanceProvider: A11TelemetryInstanceProvider): LifecycleTelemetryService =
        LifecycleTelemetryService(instanceProvider)
}
