/*
 * The SDK-wide services in one holder, handed to adapters, factories, selectors and display
 * controllers. The graph builds it once from the services it binds.
 */
package com.elvelin.inventory.navidad

import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.o7.services.AdProviderService
import com.elvelin.inventory.navidad.o7.services.AppContextService
import com.elvelin.inventory.navidad.o7.services.LegislationService
import com.elvelin.inventory.navidad.o7.services.PersistenceService
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Every field is a val, so anyone holding this instance always sees the same service objects; the
 * state that changes lives inside them, such as the volatile flags of the development-mode and
 * privacy services and the config flow of configService. ApplovinIbaConfigurator reads
 * privacyService and legislationService through this holder each time setApplovinPrivacy runs, so
 * choices set on those services later still reach the applovin SDK without rebuilding the holder.
 */
@Singleton
class AppServices @Inject constructor(
    val taskExecutorService: TaskExecutorService,
    val lifecycleTelemetry: LifecycleTelemetryService,
    val configService: A11ConfigService,
    val privacyService: A11PrivacyService,
    val developmentModeService: A11DevelopmentModeService,
    val publisherProvidedSignalsContext: A11PublisherProvidedSignalsContext,
    val adProviderService: AdProviderService,
    val legislationService: LegislationService,
    val persistenceService: PersistenceService,
    val appContextService: AppContextService,
)
