/*
 * Builds the SDK's own config service, adapter registry, selector registry, storage and display
 * registry for one ad unit, using a config parsed once from in-memory JSON. Tests can then drive
 * selection with no remote config and no real ad network. Adapters for "testnet" come from a
 * factory that passes each creation to the test's createAdapter lambda and records what it
 * returns. The banner, interstitial, rewarded and MREC test adapters forward load and show to a
 * shared TestNetwork, whose fills and failingShows flags decide which invoke callbacks they fire.
 * Tests wait with waitUntil or runFor while background work posts to the main looper, and call
 * close to cancel the graph's coroutine scopes.
 */
package com.elvelin.inventory.navidad.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import com.elvelin.inventory.navidad.a11.config.network.FetchPolicy
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.ads.mrec.MrecBaseAdAdapter
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistryImpl
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.core.factories.AdAdapterFilterFactory
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.core.selection.AdSelectorRegistryImpl
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizerFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.services.AdProviderServiceImpl
import com.elvelin.inventory.navidad.o7.services.AppContextService
import com.elvelin.inventory.navidad.o7.services.LegislationServiceImpl
import com.elvelin.inventory.navidad.o7.services.PersistenceService
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Network id of the test adapters in the config; the test factory serves it. */
const val TEST_NETWORK = "testnet"

/**
 * The SDK's own objects for one ad unit, built as the SDK's graph builds them: config service over
 * a static config, adapter registry, selector registry, storage, display registry and the unit's
 * selection. Only the ad network is a test double: [TestAdapterFactory] builds the test adapters
 * below for the config's "testnet" adapter.
 */
internal class AdUnitTestGraph(
    val activity: Activity,
    val adUnit: AdUnits,
    adapterConfigJson: String = """{"aC": "test-1", "fI": "default", "nI": "$TEST_NETWORK", "s": 1.0, "bRIS": 1, "bRFIS": 2}""",
    createAdapter: ((AdapterCreationContext, AppServices, AdAdapterCallbackDispatcher) -> AdAdapter?)? = null,
    /** The factory for configs no explicit factory serves (the SDK binds the external one there). */
    defaultFactory: ((AppServices) -> AdAdapterFactory)? = null,
) {
    val taskExecutorService = TaskExecutorService()
    val telemetry = RecordingTelemetry()
    /**
     * SupervisorJob keeps one failing child from cancelling the others; the config service is
     * initialised on this scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Always reports the app as started and emits no lifecycle events, so the selectors see a
     * foreground app whose state never changes.
     */
    val appLifecycleProvider = object : AppLifecycleProvider() {
        override val isStarted: Boolean get() = true
        override val events: Flow<androidx.lifecycle.Lifecycle.Event> get() = emptyFlow()
    }

    /**
     * One ad unit of the given type and id, with a single selection that holds only the adapter
     * config passed in.
     */
    private val configJson = """
        {"aUs": [{"t": "${adUnit.type.id}", "n": "${adUnit.id}", "dS": {"i": "BEST_RANK", "rLIS": 1, "lCL": 3},
          "aSs": {"hybrid_mediation_01": {"sTS": 10, "aLTS": 5, "sCs": ["ad-loaded", "max-iterations"],
            "aAs": [$adapterConfigJson]}}}]}
    """.trimIndent()

    private val configService = A11ConfigService(StaticConfigFetcher())
    private val privacyService = A11PrivacyService()
    /**
     * Every call on this proxy throws and names the method, so a test fails loudly if ad unit code
     * starts reading environment info.
     */
    private val environmentInfo = Proxy.newProxyInstance(
        EnvironmentInfo::class.java.classLoader, arrayOf(EnvironmentInfo::class.java),
    ) { _, method, _ -> error("EnvironmentInfo.${method.name} is not used by ad units") } as EnvironmentInfo

    val appServices = AppServices(
        taskExecutorService, telemetry, configService, privacyService, A11DevelopmentModeService(),
        A11PublisherProvidedSignalsContext(), AdProviderServiceImpl(), LegislationServiceImpl(privacyService),
        PersistenceService(environmentInfo), AppContextService(environmentInfo),
    )

    /** Every adapter the registry created, in order (one per selection). */
    val adapters = CopyOnWriteArrayList<AdAdapter>()

    /**
     * The storage the selectors fill and the display registry reads. hbLoaderStorage is a second
     * store for the same unit that only the selector registry receives.
     */
    val storage = AdStorageController(adUnit)
    private val hbLoaderStorage = AdStorageController(adUnit)
    /**
     * The test factory is registered only when createAdapter is given, and the default factory
     * only when defaultFactory is; either may be null.
     */
    val adAdapterRegistry = AdAdapterRegistryImpl(
        createAdapter?.let { setOf(TestAdapterFactory(it)) },
        defaultFactory?.invoke(appServices), null, null, AdAdapterFilterFactory(), telemetry,
    )
    val adSelectorRegistry = AdSelectorRegistryImpl(
        adAdapterRegistry, storage, hbLoaderStorage, null, RtbNotificationHandler(), appLifecycleProvider,
    )
    /**
     * Always hands back the same storage the selectors fill.
     */
    val adDisplayRegistry = AdDisplayRegistry { storage }
    /**
     * Throws if asked for an optimizer, because the test config defines none.
     */
    val yieldOptimizerFactory = object : YieldOptimizerFactory {
        override fun createInstance(adUnitConfig: com.elvelin.inventory.navidad.o7.config.AdUnit) =
            error("the test config has no yield optimizer")
    }

    /**
     * Hands the JSON to the service, then blocks until getOrFetchConfig returns, so a config is
     * present before the constructor finishes.
     */
    init {
        configService.init(configJson, appScope)
        runBlocking { configService.getOrFetchConfig() }
    }

    /**
     * Cancels both the app scope and the task executor's scope, which stops coroutines still
     * running from this graph.
     */
    fun close() {
        appScope.cancel()
        taskExecutorService.scope.cancel()
    }

    private inner class StaticConfigFetcher : A11ConfigFetcher {
        /**
         * Any remote fetch throws; only the static path is expected to be used.
         */
        override suspend fun fetchConfig(policy: FetchPolicy, variant: String?) = error("static config only")

        /**
         * Parses with the SDK's JSON parser; !! turns a null parse into an exception instead of a
         * failed result.
         */
        override fun parseStaticConfig(json: String): SiriusResult<InventoryConfig> =
            SiriusResult.Success(Json.parser.fromJson(InventoryConfig::class.java, json)!!)

        /**
         * Nothing emits to this flow, so fetcher events never arrive.
         */
        override val events: SharedFlow<A11ConfigFetcher.Event> = MutableSharedFlow()
    }

    private inner class TestAdapterFactory(
        private val create: (AdapterCreationContext, AppServices, AdAdapterCallbackDispatcher) -> AdAdapter?,
    ) : BaseAdAdapterFactory() {
        /**
         * Matches the network id TEST_NETWORK and only the DEFAULT factory implementation.
         */
        override val adNetworkId: String = TEST_NETWORK
        override val factoryImplementations: Set<AdAdapterFactoryImpls> = setOf(AdAdapterFactoryImpls.DEFAULT)

        /**
         * Each call gets a new callback dispatcher. A created adapter is appended to adapters; a
         * null from create is not.
         */
        override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? =
            create(creationContext, appServices, BaseAdAdapterCallbackDispatcher(appServices))?.also { adapters += it }
    }
}

class RecordingTelemetry : LifecycleTelemetryService(
    object : A11TelemetryInstanceProvider {
        override val instanceId = "test"
        /**
         * Every event gets sequence number 0.
         */
        override fun nextSequenceNumber() = 0L
    },
) {
    val events = CopyOnWriteArrayList<LifecycleEvent>()

    // Keeps each event in memory; the base class's emit is not called.
    override fun emit(event: LifecycleEvent) {
        events += event
    }

    fun ids(): List<String> = events.map { it.eventId }
}

/** Records listener calls as "name" or "name:detail", in order. */
class EventLog {
    val events = CopyOnWriteArrayList<String>()

    fun add(event: String) {
        events += event
    }

    /**
     * Counts exact matches and entries with a "name:" detail. For ["shown", "loadFailed:NO_FILL",
     * "shownAgain"], count("shown") is 1 and count("loadFailed") is 1.
     */
    fun count(name: String) = events.count { it == name || it.startsWith("$name:") }
}

/** Runs the main looper's tasks until [condition] holds; the SDK's background threads post there. */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // Idles before each check, so a condition met by already queued tasks returns at once. The
    // deadline is checked only after the condition fails.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // idle runs only tasks already due and does not advance the looper's clock.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
        Thread.sleep(10)
    }
}

/** Lets queued work run for [millis], running the main looper's tasks meanwhile. */
fun runFor(millis: Long) {
    // Keeps idling for the whole period in real time, then idles once more so tasks posted during
    // the last sleep also run.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** What the test network does with the next loads and shows. */
class TestNetwork {
    /**
     * Read on each load: true reports a loaded ad, false a NO_FILL failure.
     */
    @Volatile var fills = true

    /** Shows that fail before the next one succeeds. */
    @Volatile var failingShows = 0

    fun load(adapter: BaseAdAdapter) {
        if (fills) {
            adapter.invokeAdLoaded()
        } else {
            adapter.invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "no fill"))
        }
    }

    /**
     * Shows the ad (the shown event, then the network's impression, which the app hears as shown),
     * or fails as an expired ad while [failingShows] lasts.
     */
    fun show(adapter: BaseAdAdapter) {
        // With failingShows at 2, the first two shows fail as AD_EXPIRED, counting it down to 0,
        // and the third succeeds.
        if (failingShows > 0) {
            failingShows--
            adapter.invokeAdShowFailed(AdShowError(AdAdapterShowErrors.AD_EXPIRED, "expired"))
        } else {
            adapter.invokeAdShown()
            adapter.invokeAdShownCallback()
        }
    }
}

/**
 * Filter context carrying the adapter's network name and ad unit id.
 */
private fun BaseAdAdapter.testFilterContext(): AdapterFilterContext = adapterFilterContext {
    providerNetworkName = adNetworkName
    adUnitId = creationContext.common.adUnit.id
}

class TestBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    private val network: TestNetwork,
) : BannerBaseAdAdapter(creationContext, appServices, dispatcher) {
    /**
     * Created on each load; null until the first load.
     */
    var view: View? = null

    override fun loadAd(activity: Activity) {
        // The base loadAd runs before the view exists and before the network answers.
        super.loadAd(activity)
        view = View(activity)
        network.load(this)
    }

    /**
     * Each call that finds a view also runs a show on the network, so every fetch either uses up
     * one of failingShows or reports shown. Before a load it returns null without showing.
     */
    override fun getAdView(): View? = view?.also { network.show(this) }

    /**
     * Set by cleanupAdapter so tests can check that cleanup happened.
     */
    var cleanedUp = false

    override fun cleanupAdapter() {
        cleanedUp = true
    }

    override fun getFilterContext() = testFilterContext()
}

class TestInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    private val network: TestNetwork,
) : InterstitialBaseAdAdapter(creationContext, appServices, dispatcher) {
    /**
     * Load and show go straight to the network, so the outcome follows its flags.
     */
    override fun loadAd(activity: Activity) = network.load(this)

    override fun showAd(activity: Activity) = network.show(this)

    override fun cleanupAdapter() = Unit
}

class TestRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    private val network: TestNetwork,
) : RewardedBaseAdAdapter(creationContext, appServices, dispatcher) {
    override fun loadAd(activity: Activity) = network.load(this)

    override fun showAd(activity: Activity) = network.show(this)

    override fun cleanupAdapter() = Unit
}

class TestMrecAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    private val network: TestNetwork,
) : MrecBaseAdAdapter(creationContext, appServices, dispatcher) {
    /**
     * Set by loadAd; reading adView before a load throws.
     */
    lateinit var view: View
    var closed = false

    /**
     * As with the banner, each read of adView runs a show on the network.
     */
    override val adView: View
        get() = view.also { network.show(this) }

    override fun loadAd(activity: Activity) {
        view = View(activity)
        network.load(this)
    }

    /**
     * Only records the close so tests can check it.
     */
    override fun closeAd() {
        closed = true
    }

    override fun cleanupAdapter() = Unit
}
