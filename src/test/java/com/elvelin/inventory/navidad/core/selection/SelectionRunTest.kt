/*
 * Each test calls runSelection with provider ids and behaviours. runSelection turns them into a
 * JSON inventory config, wires real services, registries, storage and a yield optimizer factory
 * around a factory that returns TestAdapters, and starts the selection on an IO coroutine. The
 * test thread then runs the Robolectric main looper until the load callback stores an Outcome or
 * 20 s pass. Assertions check the delivered adapter or error code and the order of provider ids
 * whose loadAd ran, which every TestAdapter appends to the shared requested list.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SelectionCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import com.elvelin.inventory.navidad.a11.config.network.FetchPolicy
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistryImpl
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.core.factories.AdAdapterFilterFactory
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.pricediscovery.SharedPreferencesPriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.yieldoptimizer.CacherConfigurationFactory
import com.elvelin.inventory.navidad.core.yieldoptimizer.DefaultYieldOptimizerFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.services.AdProviderServiceImpl
import com.elvelin.inventory.navidad.o7.services.AppContextService
import com.elvelin.inventory.navidad.o7.services.LegislationServiceImpl
import com.elvelin.inventory.navidad.o7.services.PersistenceService
import com.elvelin.sirius.api.AdInfo
import java.lang.reflect.Proxy
import java.util.Collections
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * One selection run of an interstitial ad unit through the real controller, selector registry,
 * selector, processors and storage, with adapters (from a test network's factory) that fill, do
 * not fill or never answer.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(DelicateCoroutinesApi::class)
class SelectionRunTest {

    /**
     * FILL and NO_FILL answer at once from loadAd; SILENT never answers, so only a timeout or a
     * stop condition ends that load.
     */
    private enum class Behaviour { FILL, NO_FILL, SILENT }

    private lateinit var activity: Activity
    /**
     * Appended from whichever thread runs loadAd while the test thread reads it; tests copy it
     * with toList before comparing.
     */
    private val requested: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Read by the lifecycle provider below; only the background test sets it to false, before the
     * run starts.
     */
    private var appStarted = true

    /**
     * Reports started or not from appStarted, and its empty events flow means no lifecycle change
     * arrives during a run.
     */
    private val lifecycle = object : AppLifecycleProvider() {
        override val isStarted: Boolean get() = appStarted
        override val events: Flow<Lifecycle.Event> get() = emptyFlow()
    }

    @Before
    fun setUp() {
        // A real Robolectric Activity is needed for loadAd and also supplies the SharedPreferences
        // behind the price discovery store.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Each adapter gets its own BaseAdAdapterCallbackDispatcher over the run's AppServices.
     */
    private class TestAdapter(
        creationContext: AdapterCreationContext,
        appServices: AppServices,
        private val behaviour: Behaviour,
        private val requested: MutableList<String>,
    ) : InterstitialBaseAdAdapter(creationContext, appServices, BaseAdAdapterCallbackDispatcher(appServices)) {
        override fun loadAd(activity: Activity) {
            // Recorded before the behaviour is applied, so silent adapters also appear in
            // requested.
            requested += adProviderId
            when (behaviour) {
                Behaviour.FILL -> invokeAdLoaded()
                Behaviour.NO_FILL -> invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "no fill"))
                Behaviour.SILENT -> Unit
            }
        }
        override fun cleanupAdapter() = Unit
        override fun showAd(activity: Activity) = Unit
    }

    /**
     * Only one field is set, depending on which load callback method fired.
     */
    private class Outcome(val adInfo: AdInfo?, val error: SiriusError?)

    /** Config of one hybrid selector over the test network's ad calls (provider id to behaviour). */
    private fun config(adapters: List<Pair<String, Behaviour>>, stopConditions: String, selectorTimeout: Int, adapterTimeout: Int, yieldOptimizer: String?) = """
        {"aUs": [{"t": "interstitial", "n": "main", ${yieldOptimizer?.let { "\"yOC\": $it," } ?: ""} "aSs": {"hybrid_mediation_01": {
            "sTS": $selectorTimeout, "aLTS": $adapterTimeout, "sCs": [$stopConditions],
            "aAs": [${adapters.joinToString { """{"aC": "${it.first}", "nI": "testnet", "fI": "DEFAULT"}""" }}]
        }}}]}
    """

    /**
     * Timeouts are in seconds: the selector timeout test expects a 1 s run to end well under the
     * adapter's 10 s. By default the run stops on a loaded ad or after the maximum iterations.
     */
    private fun runSelection(
        adapters: List<Pair<String, Behaviour>>,
        stopConditions: String = "\"ad-loaded\", \"max-iterations\"",
        selectorTimeout: Int = 30,
        adapterTimeout: Int = 5,
        yieldOptimizer: String? = null,
    ): Outcome {
        val json = config(adapters, stopConditions, selectorTimeout, adapterTimeout, yieldOptimizer)
        // Returns the same parsed JSON for any policy and variant; its events flow never emits.
        val fetcher = object : A11ConfigFetcher {
            override suspend fun fetchConfig(policy: FetchPolicy, variant: String?) = parseStaticConfig(json)
            override fun parseStaticConfig(json: String): SiriusResult<InventoryConfig> =
                SiriusResult.Success(Json.parser.fromJson(InventoryConfig::class.java, json)!!)
            override val events: SharedFlow<A11ConfigFetcher.Event> = MutableSharedFlow()
        }
        // Every EnvironmentInfo method returns null.
        val environment = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EnvironmentInfo::class.java)) { _, _, _ -> null } as EnvironmentInfo
        val privacy = A11PrivacyService()
        // A fixed instance id and sequence number 0.
        val telemetry = LifecycleTelemetryService(object : A11TelemetryInstanceProvider {
            override val instanceId = "test"
            override fun nextSequenceNumber() = 0L
        })
        // One executor is shared by AppServices, the controller and the yield optimizer factory.
        val tes = TaskExecutorService()
        val appServices = AppServices(
            tes, telemetry, A11ConfigService(fetcher), privacy, A11DevelopmentModeService(),
            A11PublisherProvidedSignalsContext(), AdProviderServiceImpl(), LegislationServiceImpl(privacy),
            PersistenceService(environment), AppContextService(environment),
        )
        // getValue throws for a provider id not listed, so every ad call in the config, including
        // the yield optimizer's, must appear in adapters.
        val behaviours = adapters.toMap()
        val testNetwork = object : AdAdapterFactory {
            // Matches only the network id "testnet", which every ad call in the config uses as
            // "nI".
            override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls) = adNetworkId == "testnet"
            override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter =
                TestAdapter(creationContext, appServices, behaviours.getValue(creationContext.common.adProviderId), requested)
        }
        val adUnit = AdUnits(AdTypes.INTERSTITIAL, "main")
        val adapterRegistry = AdAdapterRegistryImpl(setOf(testNetwork), null, null, null, AdAdapterFilterFactory(), telemetry)
        // This storage goes to both the selector registry and the controller; the other two
        // storage controllers are separate instances for the same unit.
        val storage = AdStorageController(adUnit)
        // The yield optimizer factory keeps price discovery state in the activity's "yo"
        // preferences, through the same TaskExecutorService and lifecycle.
        val controller = BaseAdSelectorController(
            adapterRegistry,
            AdSelectorRegistryImpl(adapterRegistry, storage, AdStorageController(adUnit), AdStorageController(adUnit), RtbNotificationHandler(), lifecycle),
            storage, tes, appServices, ComponentRunningController(), lifecycle, adUnit,
            DefaultYieldOptimizerFactory(
                adapterRegistry,
                CacherConfigurationFactory(SharedPreferencesPriceDiscoveryStateStore(activity.getSharedPreferences("yo", Context.MODE_PRIVATE))) { null },
                tes, lifecycle, telemetry,
            ),
        )

        var outcome: Outcome? = null
        val callback = object : O7AdsLoadCallback {
            override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) { outcome = Outcome(adInfo, null) }
            override fun onAdLoadFailed(error: SiriusError) { outcome = Outcome(null, error) }
        }
        // The selection blocks its thread while adapters load on the main looper, which this test thread runs.
        GlobalScope.launch(Dispatchers.IO) { controller.startSelection(activity, callback) }
        // A wall-clock limit on how long the test waits for an outcome.
        val deadline = System.currentTimeMillis() + 20_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            // Runs the main-looper tasks queued so far, which lets adapter loads and their
            // callbacks proceed; the short sleep gives the IO thread time to queue more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Throws IllegalStateException when no callback fired in time.
        return outcome ?: error("no outcome within 20 s")
    }

    @Test
    fun fill_theFirstLoadedAdIsDeliveredAndTheStopConditionEndsTheRun() {
        val outcome = runSelection(listOf("first" to Behaviour.FILL, "second" to Behaviour.FILL))
        // sdkAdapter carries the provider id, so "first" is the adapter whose ad was delivered.
        assertEquals("first", outcome.adInfo?.sdkAdapter)
        // AD_LOADED stops the selector before the second adapter is asked.
        assertEquals(listOf("first"), requested.toList())
    }

    @Test
    fun noFill_everyAdapterIsAskedOnceThenTheRunEndsWithNoFill() {
        val outcome = runSelection(listOf("first" to Behaviour.NO_FILL, "second" to Behaviour.NO_FILL))
        assertNull(outcome.adInfo)
        assertEquals(SelectionCode.NO_FILL, outcome.error?.code)
        // Both adapters were asked, in config order, before the run gave up.
        assertEquals(listOf("first", "second"), requested.toList())
    }

    @Test
    fun adapterTimeout_aSilentAdapterIsGivenUpAfterItsLoadTimeoutAndTheNextOneFills() {
        // With a 1 s adapter timeout the silent adapter is abandoned and the next one is asked and
        // fills.
        val outcome = runSelection(listOf("silent" to Behaviour.SILENT, "second" to Behaviour.FILL), adapterTimeout = 1)
        assertEquals("second", outcome.adInfo?.sdkAdapter)
        assertEquals(listOf("silent", "second"), requested.toList())
    }

    @Test
    fun selectorTimeout_endsTheRunWithTimeoutWhileAnAdapterStillLoads() {
        val started = System.currentTimeMillis()
        // The selector's 1 s timeout has to end the run while the silent adapter's 10 s load
        // timeout is still running.
        val outcome = runSelection(listOf("silent" to Behaviour.SILENT), selectorTimeout = 1, adapterTimeout = 10)
        assertEquals(SelectionCode.TIMEOUT, outcome.error?.code)
        // Well before the adapter's own 10 s load timeout.
        assert(System.currentTimeMillis() - started < 8_000)
    }

    @Test
    fun yieldOptimizer_aUnitWithAYieldOptimizerConfigIsFilledByItsCacher() {
        // The "yOC" object gives the unit one cacher ad call at floor 1.5 with fixed price
        // discovery; "selector-adapter" belongs only to the selector.
        val outcome = runSelection(
            listOf("selector-adapter" to Behaviour.FILL, "yo-call" to Behaviour.FILL),
            yieldOptimizer = """{"aCs": [{"aC": "yo-call", "nI": "testnet", "fI": "DEFAULT", "fP": 1.5}], "pDC": {"t": "fixed"}}""",
        )
        // The ad comes from the cacher's call and not from the selector's adapter.
        assertEquals("yo-call", outcome.adInfo?.sdkAdapter)
        // The selectors are not run; only the cacher's ad call is loaded (the registry makes one
        // adapter of it up front to check that its factory works).
        assertEquals(listOf("yo-call"), requested.toList())
    }

    @Test
    fun appInBackgroundStopCondition_interruptsTheRunBeforeAnyLoad() {
        // Set before the run, so the app-in-background stop condition holds from the start and
        // ends the run as INTERRUPTED with no load.
        appStarted = false
        val outcome = runSelection(listOf("first" to Behaviour.FILL), stopConditions = "\"ad-loaded\", \"app-in-background\"")
        assertEquals(SelectionCode.INTERRUPTED, outcome.error?.code)
        assertEquals(emptyList<String>(), requested.toList())
    }
}
