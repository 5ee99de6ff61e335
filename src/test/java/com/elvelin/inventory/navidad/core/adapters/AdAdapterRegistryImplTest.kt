/*
 * Tests how AdAdapterRegistryImpl builds adapters from an ad unit config, using factories that
 * match by network id and implementation and tag each adapter with their own name. The first test
 * traces five adapter configs to the factory that served each one. The second checks which configs
 * are dropped and that only a child-directed disabled adapter produces a filtered telemetry event.
 * The third shows that a selector missing from the config yields no adapters. Events are read from
 * a TestAppServices instance created fresh before each test.
 */
package com.elvelin.inventory.navidad.core.adapters

import android.app.Activity
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.dispatcher.TestAppServices
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.core.factories.AdAdapterFilterFactory
import com.elvelin.inventory.navidad.core.selection.AdSelectors
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.AdInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The registry turns a selector's adapter configs into adapters: for each config it asks the
 * explicit factories in their set order, then the bidding factory, then the RTB factory, and
 * falls back to the default factory; disabled adapters are dropped and reported.
 */
@RunWith(RobolectricTestRunner::class)
class AdAdapterRegistryImplTest {
    /**
     * Its id reappears as adUnitId in the filtered event checked in the second test.
     */
    private val adUnit = AdUnits(AdTypes.INTERSTITIAL, "interstitial-main")
    private lateinit var services: TestAppServices
    /**
     * A getter, so it always reads the current services instance.
     */
    private val events get() = services.events

    @Before
    fun setUp() {
        services = TestAppServices()
    }

    @Test
    fun adaptersComeFromExplicitThenBiddingThenRtbThenDefaultFactory() {
        // Both explicit factories match "alpha" with DEFAULT; only the first in the set should
        // serve it.
        val explicitFirst = NamedFactory("explicit-1", "alpha")
        val explicitSecond = NamedFactory("explicit-2", "alpha")
        val bidding = NamedFactory("bidding", "alpha", "beta", impl = AdAdapterFactoryImpls.HB)
        // Bidding and RTB both match "beta" with HB, so the order in which they are asked decides
        // who serves it.
        val rtb = NamedFactory("rtb", "beta", "gamma", impl = AdAdapterFactoryImpls.HB)
        // The default factory matches only "nothing", yet it still serves "delta" below, so the
        // fallback is used without asking it to match.
        val default = NamedFactory("default", "nothing")
        val registry = registry(linkedSetOf(explicitFirst, explicitSecond), default, bidding, rtb)

        // Trace: p-alpha goes to explicit-1, first in set order. p-alpha-hb is HB, which neither
        // DEFAULT explicit factory matches, so bidding serves it. p-beta's lowercase "hb" still
        // reaches bidding, which is asked before RTB. p-gamma is matched only by RTB, and p-delta
        // by no factory, so default serves it.
        val adapters = registry.getAdAdapters(
            unitConfig(
                adapterConfig("alpha", "p-alpha"),
                adapterConfig("alpha", "p-alpha-hb", impl = "HB"),
                adapterConfig("beta", "p-beta", impl = "hb"),
                adapterConfig("gamma", "p-gamma", impl = "HB"),
                adapterConfig("delta", "p-delta"),
            ),
            PublisherAdConfig.Base(adUnit),
            AdSelectors.HYBRID_MEDIATION_01,
            services.appServices.taskExecutorService,
        )

        assertEquals(
            listOf(
                "p-alpha" to "explicit-1",
                "p-alpha-hb" to "bidding",
                "p-beta" to "bidding",
                "p-gamma" to "rtb",
                "p-delta" to "default",
            ),
            adapters.map { it.adProviderId to (it as FakeAdapter).factoryName },
        )
        // The creation context carries the config's values for the ad unit the publisher asked for.
        val context = adapters.first().creationContext.common
        assertEquals(adUnit, context.adUnit)
        assertEquals("alpha", context.sdkId)
        // The selector config's adapterLoadTimeout of 7 seconds becomes 7,000 milliseconds in the
        // creation context.
        assertEquals(7_000L, context.adapterLoadTimeoutMillis)
        // No adapter was disabled, so nothing is reported.
        assertTrue(events.isEmpty())
    }

    @Test
    fun disabledAndMissingAdaptersAreLeftOutAndOnlyDisabledOnesReported() {
        // The factory matches all three networks so that each drop case below comes from the
        // factory's answer, not from a missing match.
        val explicit = NamedFactory("explicit", "alpha", "kids", "empty")
        val registry = registry(setOf(explicit), default = null, bidding = null, rtb = null)

        // Trace: "kids" gives a disabled adapter that is dropped and reported. "empty" gives null
        // and is dropped silently. "unknown" matches no factory, and with no default it is dropped
        // silently too. Only "alpha" survives.
        val adapters = registry.getAdAdapters(
            unitConfig(
                adapterConfig("kids", "p-kids"),
                adapterConfig("empty", "p-empty"),
                adapterConfig("unknown", "p-unknown"),
                adapterConfig("alpha", "p-alpha"),
            ),
            PublisherAdConfig.Base(adUnit),
            AdSelectors.HYBRID_MEDIATION_01,
            services.appServices.taskExecutorService,
        )

        assertEquals(listOf("p-alpha"), adapters.map { it.adProviderId })
        assertEquals(1, events.size)
        with(events.single()) {
            assertEquals("int-ad-request-filtered", eventId)
            assertEquals("p-kids", adProviderId)
            // The event's failReason is the disable reason's filterReason value.
            assertEquals(AdAdapter.DisableReason.CHILD_DIRECTED.filterReason, failReason)
            assertEquals("interstitial-main", adUnitId)
        }
    }

    @Test
    fun aSelectorWithoutConfigGivesNoAdapters() {
        val registry = registry(setOf(NamedFactory("explicit", "alpha")), null, null, null)

        // The config's adSelectors map holds only HYBRID_MEDIATION_01, so this selector has no
        // config to read adapters from.
        val adapters = registry.getAdAdapters(
            unitConfig(adapterConfig("alpha", "p-alpha")),
            PublisherAdConfig.Base(adUnit),
            AdSelectors.BLOCK_MEDIATION_MAX_PRICE_01,
            services.appServices.taskExecutorService,
        )

        assertTrue(adapters.isEmpty())
    }

    /**
     * Argument order is explicit factories, default, bidding, then RTB; a null passed here means
     * that factory is absent.
     */
    private fun registry(
        factories: Set<AdAdapterFactory>?,
        default: AdAdapterFactory?,
        bidding: AdAdapterFactory?,
        rtb: AdAdapterFactory?,
    ) = AdAdapterRegistryImpl(factories, default, bidding, rtb, AdAdapterFilterFactory(), services.appServices.lifecycleTelemetry)

    /**
     * Builds a config with one selector entry, keyed by the selector's system name, which holds
     * the given adapters and a 7-second load timeout.
     */
    private fun unitConfig(vararg adapters: NavidAdConfig.AdAdapterConfig) = NavidAdConfig.AdUnitConfig(
        name = adUnit.id,
        adUnit = adUnit.type,
        displayStrategy = NavidAdConfig.DisplayStrategyConfig("BEST_RANK"),
        adSelectors = mapOf(
            AdSelectors.HYBRID_MEDIATION_01.systemName to NavidAdConfig.AdSelectorConfig(
                AdSelectors.HYBRID_MEDIATION_01.systemName,
                adapterLoadTimeout = 7,
                activeAdAdapterConfig = adapters.toList(),
            ),
        ),
        retryLoadInterval = 120,
        loadOnFirstSession = false,
    )

    /**
     * The implementation string defaults to "DEFAULT", and every optional field is null or false,
     * so only network, provider id and implementation vary.
     */
    @Suppress("DEPRECATION")
    private fun adapterConfig(sdkId: String, providerId: String, impl: String = "DEFAULT") =
        NavidAdConfig.AdAdapterConfig(
            networkId = sdkId,
            adProviderId = providerId,
            factoryImplementation = impl,
            filters = null,
            placement = null,
            ext = null,
            valuationMethod = null,
            blockItemPriceTarget = null,
            dataSharingAllowed = false,
            adapterType = null,
            adapterLoadTimeout = null,
            creativeContentType = null,
            iba = false,
        )

    /**
     * A factory for the given networks and implementation. It gives a child-directed-disabled
     * adapter for network "kids" and no adapter for network "empty".
     */
    private class NamedFactory(
        val name: String,
        vararg networks: String,
        private val impl: AdAdapterFactoryImpls = AdAdapterFactoryImpls.DEFAULT,
    ) : AdAdapterFactory {
        // The vararg networks are copied into a set for membership checks.
        private val networks = networks.toSet()

        // Both the network id and the implementation must match; for example, a DEFAULT factory
        // for "alpha" does not match an HB "alpha" config.
        override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls) =
            adNetworkId in networks && implementation == impl

        // Branches on the config's network id, not on the factory's name.
        override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? =
            when (creationContext.common.sdkId) {
                "empty" -> null
                "kids" -> FakeAdapter(creationContext, name, AdAdapter.DisableReason.CHILD_DIRECTED)
                else -> FakeAdapter(creationContext, name, null)
            }
    }

    private class FakeAdapter(
        override val creationContext: AdapterCreationContext,
        val factoryName: String,
        override val disabled: AdAdapter.DisableReason?,
    ) : AdAdapter {
        /**
         * Reading this throws, so the fake suits only code that never touches the dispatcher.
         */
        override val adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
            get() = throw UnsupportedOperationException()
        /**
         * Provider id, network name and timeout are copied from the creation context, so
         * assertions on them reflect the adapter config.
         */
        override val adProviderId = creationContext.common.adProviderId
        override val adNetworkName = creationContext.common.adNetworkName
        override val adapterLoadTimeoutMillis = creationContext.common.adapterLoadTimeoutMillis
        override val storageLoadedStates = listOf(AdUnitResultStates.READY)
        override val storageLoadInvalidStates = listOf(AdUnitResultStates.EXPIRED)
        override var score: Double? = null
        override var eventMetadata: EventMetadata? = null
        override var isOfflineAd = false
        override var storageCount = 0
        override var requestContext: RequestContext? = null
        override var tailMediationAdjustmentFactor: Double? = null
        override var adjustmentFactor: Double? = null
        override val adInfo = AdInfo(adProviderId, adNetworkName, null, null)
        override fun getFilterContext() = AdapterFilterContext(adNetworkName, creationContext.common.adUnit.id)
        override fun loadNewAd(adAdapterLoadCallback: AdAdapterLoadCallback?, activity: Activity, requestContext: RequestContext?) = Unit
        override fun onAdTimeout() = false
        override fun getActiveAdapterFilter(requestContext: RequestContext): AdapterFilter? = null
        override fun getActiveAdapterFilterByAdUnit(adUnit: AdUnits): AdapterFilter? = null
        override fun prepareNewAd(adAdapterLoadCallback: AdAdapterProcessorLoadCallback?, activity: Activity, requestContext: RequestContext) = Unit
        override fun cleanup() = Unit
        override fun getCallbackParameters(): Map<String, String> = emptyMap()
        override fun getAdapterParameters(): Map<String, Any?> = emptyMap()
        override fun configureHeaderBiddingPrivacy(activity: Activity) = Unit
    }
}
