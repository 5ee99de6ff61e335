/*
 * Each test drives the dispatcher directly, calling the same dispatch or track method several
 * times, and then compares the telemetry event ids recorded by TestAppServices and the ordered
 * call tags of a RecordingCallbacks. setUp builds the services first, then the dispatcher over
 * their AppServices, then a TestAdapter that holds that dispatcher and has a request context, and
 * then attaches the load callback. The adapter's own load and cleanup do nothing, so every
 * recorded event comes from the test's calls. resetDispatcher is the only call here that lets a
 * suppressed event be reported again.
 */
package com.elvelin.inventory.navidad.core.adapters.dispatcher

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleEvent
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.filters.NoConnectionFilter
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.AdInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The dispatcher reports each adapter event once per load/show cycle (clicks excepted) to
 * telemetry and to the attached callbacks, until the cycle is reset.
 */
@RunWith(RobolectricTestRunner::class)
class BaseAdAdapterCallbackDispatcherTest {
    /**
     * Shared by the creation context and the request context; its id "interstitial-main" is the
     * adUnitId the loaded event must carry.
     */
    private val adUnit = AdUnits(AdTypes.INTERSTITIAL, "interstitial-main")
    /**
     * Rebuilt in setUp for each test, so recorded events never carry over between tests.
     */
    private lateinit var services: TestAppServices
    private lateinit var dispatcher: BaseAdAdapterCallbackDispatcher
    private lateinit var adapter: TestAdapter
    /**
     * A val is still fresh per test because JUnit 4 makes a new test instance for each test
     * method.
     */
    private val loadCallback = RecordingCallbacks()

    @Before
    fun setUp() {
        services = TestAppServices()
        dispatcher = BaseAdAdapterCallbackDispatcher(services.appServices)
        // The dispatcher must exist before the adapter, which takes it as a constructor argument.
        adapter = TestAdapter(creationContext(), services, dispatcher)
        // Gives the adapter the request context for the "interstitial-main" unit.
        adapter.requestContext = requestContext()
        dispatcher.setAdAdapterLoadCallback(loadCallback)
    }

    @Test
    fun aLoadIsReportedOncePerCycle() {
        dispatcher.dispatchAdLoaded(adapter)
        // A second load in the same cycle is expected to be dropped by both telemetry and the
        // callback.
        dispatcher.dispatchAdLoaded(adapter)
        // The selection processors' tracking shares the cycle's loaded flag.
        dispatcher.trackAdLoaded(adapter, null)

        // Three load calls leave one event, so trackAdLoaded and dispatchAdLoaded are checked
        // against the same flag.
        assertEquals(listOf("adp-ad-loaded"), services.eventIds())
        val loaded = services.events.single()
        // "p-test" and the network name "testnet" checked below both come from the adapter config
        // built in creationContext.
        assertEquals("p-test", loaded.adProviderId)
        assertEquals("interstitial-main", loaded.adUnitId)
        assertNotNull(loaded.durationMillis)
        assertEquals("testnet", loaded.adInfo?.adNetworkName)
        assertEquals(listOf("loaded"), loadCallback.calls)

        // Starting a new cycle makes the next load count again: events and callback calls each
        // grow from one to two.
        dispatcher.resetDispatcher()
        dispatcher.dispatchAdLoaded(adapter)

        assertEquals(listOf("adp-ad-loaded", "adp-ad-loaded"), services.eventIds())
        assertEquals(listOf("loaded", "loaded"), loadCallback.calls)
    }

    @Test
    fun loadFailuresAreReportedOnceAndTimeoutsOnlyToTelemetry() {
        dispatcher.dispatchAdLoadFailed(adapter, AdRequestError(AdAdapterLoadErrors.NO_FILL, "empty"))
        // The OTHER failure is dropped because a failure was already reported in this cycle, even
        // though its error differs.
        dispatcher.dispatchAdLoadFailed(adapter, AdRequestError(AdAdapterLoadErrors.OTHER, "second"))

        with(services.events.single()) {
            assertEquals("adp-ad-load-nofill", eventId)
            // A no-fill gets its own event id and no failReason; the "empty" message travels in
            // eventData instead.
            assertNull(failReason)
            assertEquals("empty", eventData?.errorMessage)
        }
        // The tag holds the error enum as RecordingCallbacks formats it, "failed:" plus the value.
        assertEquals(listOf("failed:NO_FILL"), loadCallback.calls)

        dispatcher.resetDispatcher()
        // After the reset the TIMEOUT failure is reported, as adp-ad-load-failed with failReason
        // "timeout".
        dispatcher.dispatchAdLoadFailed(adapter, AdRequestError(AdAdapterLoadErrors.TIMEOUT, "slow"))

        with(services.events.last()) {
            assertEquals("adp-ad-load-failed", eventId)
            assertEquals("timeout", failReason)
        }
        // The callback list still has only the first failure, so the timeout reached telemetry
        // alone.
        assertEquals(listOf("failed:NO_FILL"), loadCallback.calls)
    }

    @Test
    fun aNoConnectionFilterIsReportedOncePerAdapter() {
        // One filter instance is passed to all three calls below.
        val noConnection = NoConnectionFilter { false }

        dispatcher.dispatchAdRequestFiltered(adapter, noConnection)
        dispatcher.trackAdRequestFiltered(adapter, noConnection)
        // The dispatch after a track is dropped as well, so dispatch and track share one
        // per-adapter record.
        dispatcher.dispatchAdRequestFiltered(adapter, noConnection)

        with(services.events.single()) {
            assertEquals("int-ad-request-filtered", eventId)
            assertEquals("no-connection", eventData?.filterReason)
        }
        // The suppressed ones reach neither telemetry nor the load callback.
        assertEquals(listOf("failed:FILTERED"), loadCallback.calls)
    }

    @Test
    fun showEventsAreReportedOnceExceptClicks() {
        // A separate recorder keeps show events apart from the load callback's list.
        val showCallback = RecordingCallbacks()
        // The network reports the impression before the display controller attached itself.
        dispatcher.dispatchAdShownForCallback(adapter)
        // With no show callback attached, the early call records nothing, and it does not use up
        // the event: the same call below still produces adp-ad-shown-callback.
        assertEquals(emptyList<String>(), services.eventIds())

        dispatcher.setAdAdapterShowCallback(showCallback)
        dispatcher.dispatchAdShownForCallback(adapter)
        dispatcher.dispatchAdShown(adapter)
        // The second show, with the extra argument 2, adds no second adp-ad-show.
        dispatcher.dispatchAdShown(adapter, 2)
        dispatcher.dispatchAdClicked(adapter)
        // Both clicks appear in telemetry and in the callback, because clicks are not limited per
        // cycle.
        dispatcher.dispatchAdClicked(adapter)
        dispatcher.dispatchAdDismissed(adapter)
        // The repeated dismissal yields one adp-ad-closed and one "dismissed".
        dispatcher.dispatchAdDismissed(adapter)

        assertEquals(
            listOf(
                "adp-ad-shown-callback", "adp-ad-show",
                "adp-ad-clicked", "adp-ad-clicked", "adp-ad-closed",
            ),
            services.eventIds(),
        )
        // The two shown paths together give the callback a single "shown" entry.
        assertEquals(listOf("shown", "clicked", "clicked", "dismissed"), showCallback.calls)
    }

    /**
     * The adapter config supplies networkId "testnet" and adProviderId "p-test"; every other field
     * is null or false, and the constructor is marked deprecated, hence the suppression.
     */
    private fun creationContext() = AdapterCreationContext.createFrom(
        PublisherAdConfig.Base(adUnit),
        @Suppress("DEPRECATION")
        NavidAdConfig.AdAdapterConfig(
            networkId = "testnet", adProviderId = "p-test", factoryImplementation = "DEFAULT",
            filters = null, placement = null, ext = null, valuationMethod = null,
            blockItemPriceTarget = null, dataSharingAllowed = false, adapterType = null,
            adapterLoadTimeout = null, creativeContentType = null, iba = false,
        ),
        NavidAdConfig.AdSelectorConfig("hybrid_mediation_01"),
        emptyList(),
    )

    /**
     * One storage controller is shared by the controller context and the selection context;
     * request index 0 marks the first request.
     */
    private fun requestContext(): RequestContext {
        val storage = AdStorageController(adUnit)
        val controllerContext = SelectorControllerContext(storage, adUnit, null, 42L)
        return RequestContext(
            selectionContext = SelectionContext(controllerContext, storage, adUnit.type),
            requestIndex = 0,
            adUnit = adUnit,
        )
    }

    /**
     * Serves as both load and show callback and appends one tag per call, so tests compare exact
     * order and counts; a load failure's tag includes the error.
     */
    private class RecordingCallbacks : AdAdapterLoadCallback, AdAdapterShowCallback {
        val calls = mutableListOf<String>()
        override fun adLoaded(adAdapter: AdAdapter) { calls += "loaded" }
        override fun adLoadFailed(adAdapter: AdAdapter, adAdapterLoadErrors: AdAdapterLoadErrors?) { calls += "failed:$adAdapterLoadErrors" }
        override fun adShown(adAdapter: AdAdapter) { calls += "shown" }
        override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) { calls += "showFailed" }
        override fun adDismissed(adAdapter: AdAdapter) { calls += "dismissed" }
        override fun adCompleted(adAdapter: AdAdapter) { calls += "completed" }
        override fun adClicked(adAdapter: AdAdapter) { calls += "clicked" }
        override fun onAdExpanded(adAdapter: AdAdapter) { calls += "expanded" }
        override fun onAdCollapsed(adAdapter: AdAdapter) { calls += "collapsed" }
        override fun onRevenue(adAdapter: AdAdapter, adInfo: AdInfo?) { calls += "revenue" }
    }

    /**
     * Loading and cleanup are no-ops, so the adapter never fires events on its own.
     */
    private class TestAdapter(
        creationContext: AdapterCreationContext,
        services: TestAppServices,
        dispatcher: AdAdapterCallbackDispatcher,
    ) : BaseAdAdapter(creationContext, services.appServices, dispatcher) {
        override fun loadAd(activity: Activity) = Unit
        override fun cleanupAdapter() = Unit
        /**
         * The filter context is built from the adapter's network name and its unit id.
         */
        override fun getFilterContext() = AdapterFilterContext(adNetworkName, creationContext.common.adUnit.id)
    }
}
