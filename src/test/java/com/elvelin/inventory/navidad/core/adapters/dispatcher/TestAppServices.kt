/*
 * Collects every telemetry event emitted through the AppServices it builds into a list that tests
 * read through eventIds. The remaining dependencies are a mix of real light services and
 * reflection proxies whose every method throws, so an unexpected call fails with the interface and
 * method name in the message.
 */
package com.elvelin.inventory.navidad.core.adapters.dispatcher

import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.o7.services.AdProviderService
import com.elvelin.inventory.navidad.o7.services.AppContextService
import com.elvelin.inventory.navidad.o7.services.LegislationService
import com.elvelin.inventory.navidad.o7.services.PersistenceService
import java.lang.reflect.Proxy
import java.util.Collections

/**
 * AppServices for dispatcher tests: a real TaskExecutorService, a telemetry service that records
 * the events, and the services the dispatcher never reaches left unusable.
 */
class TestAppServices {
    /**
     * Collections.synchronizedList guards each append made by emit; iterating it still needs the
     * lock taken in eventIds.
     */
    val events: MutableList<LifecycleEvent> = Collections.synchronizedList(mutableListOf())

    val appServices = AppServices(
        taskExecutorService = TaskExecutorService(),
        lifecycleTelemetry = object : LifecycleTelemetryService(unused<A11TelemetryInstanceProvider>()) {
            // Overridden to store each event instead of handing it on; events keep their emission
            // order.
            override fun emit(event: LifecycleEvent) {
                events += event
            }
        },
        configService = A11ConfigService(unused<A11ConfigFetcher>()),
        privacyService = A11PrivacyService(),
        developmentModeService = A11DevelopmentModeService(),
        publisherProvidedSignalsContext = A11PublisherProvidedSignalsContext(),
        adProviderService = unused<AdProviderService>(),
        legislationService = unused<LegislationService>(),
        persistenceService = PersistenceService(unused<EnvironmentInfo>()),
        appContextService = AppContextService(unused<EnvironmentInfo>()),
    )

    /**
     * Iterating a synchronized list requires holding its monitor, so the map runs inside
     * synchronized(events) and returns a separate snapshot of the ids.
     */
    fun eventIds(): List<String> = synchronized(events) { events.map { it.eventId } }

    /**
     * T is reified so its Class is available for the proxy, which means T must be an interface;
     * every call, including toString, equals and hashCode, throws UnsupportedOperationException.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            throw UnsupportedOperationException("${T::class.java.simpleName}.${method.name} is not used here")
        } as T
}
