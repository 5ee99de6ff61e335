package com.elvelin.inventory.navidad.core.pricediscovery

import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.NormalMath
import com.elvelin.inventory.navidad.core.yieldoptimizer.CacherConfigurationFactory
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.FixedHybridConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.HybridDynamicConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryStrategy
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Price discovery strategies as the cacher configuration factory builds them from config. The code
 * needs no Android; the Robolectric runner is there only because kotlin.random.Random, initialised
 * outside a sandbox with android-all on the class path, breaks android.os.Build for the
 * Robolectric tests that share the test JVM.
 */
@RunWith(RobolectricTestRunner::class)
class PriceDiscoveryRulesTest {

    private class InMemoryStateStore : PriceDiscoveryStateStore {
        val values = mutableMapOf<String, String>()
        override fun getBigDecimal(key: String) = values[key]?.toBigDecimal()
        override fun putBigDecimal(key: String, value: BigDecimal) { values[key] = value.toPlainString() }
        override fun getString(key: String) = values[key]
        override fun putString(key: String, value: String) { values[key] = value }
        override fun remove(key: String) { values.remove(key) }
    }

    private val store = InMemoryStateStore()

    private fun priceDiscovery(calls: List<AdCallConfig>, config: PriceDiscoveryConfig): PriceDiscovery =
        CacherConfigurationFactory(store) { null }.create(
            adUnitId = "unit",
            yieldOptimizerConfig = YieldOptimizerConfig(calls, priceDiscoveryConfig = config),
            filteredAdapters = calls.associate { it.adCall to { null } },
            initialConfigPriorityNetworks = null,
        ).priceDiscovery

    private fun fixedCall(id: String, floor: String) = AdCallConfig(adCall = id, floorPrice = BigDecimal(floor))
    private fun fixed(id: String, floor: String) = AdCall(id, AdCallType.Fixed(BigDecimal(floor)))
    private val dynamic = AdCall("dyn")

    private fun assertPrice(expected: String, actual: Pair<AdCall, BigDecimal>?) =
        assertEquals("price", 0, BigDecimal(expected).compareTo(actual!!.second))

    @Test
    fun fixedFloors_coldStartMatchesPublisherFloor_thenWalkDownFromHighest_fillRestartsWalk() {
        val pd = priceDiscovery(
            listOf(fixedCall("c", "3.00"), fixedCall("a", "1.00"), fixedCall("b", "2.00")),
            PriceDiscoveryConfig(type = PriceDiscoveryStrategy.FIXED),
        )
        val pool = listOf(fixed("a", "1.00"), fixed("b", "2.00"), fixed("c", "3.00"))

        // Cold (nothing active): the cheapest call whose floor reaches the publisher's floor.
        val cold = pd.next(PriceDiscoveryContext(pool, emptyList()), BigDecimal("1.50"))
        assertEquals("b", cold!!.first.id)
        assertPrice("2.00", cold)

        // With a call active the calls are walked from the highest floor down.
        val active = PriceDiscoveryContext(pool, listOf(pool[0]))
        assertEquals("c", pd.next(active, BigDecimal.ZERO)!!.first.id)
        assertEquals("b", pd.next(active, BigDecimal.ZERO)!!.first.id)
        // A fill at or above the walk's position starts it again from the top.
        pd.update("c", BigDecimal("3.00"), AdCallResult.Fill(null))
        assertEquals("c", pd.next(active, BigDecimal.ZERO)!!.first.id)
    }

    @Test
    fun dynamicFloors_searchPointsAroundLastKnownPrice_floorAndCachedPricesRaiseThePrice_learnedPricePersists() {
        val config = PriceDiscoveryConfig(
            type = PriceDiscoveryStrategy.SEARCH,
            searchPoints = listOf(0.5, 1.0, 1.5),
            defaultPrice = BigDecimal("2.00"),
        )
        val pd = priceDiscovery(listOf(AdCallConfig(adCall = "dyn")), config)

        // Cold: the first search point of the default price, raised to the publisher's floor.
        assertPrice("1.20", pd.next(PriceDiscoveryContext(listOf(dynamic), emptyList()), BigDecimal("1.20")))

        // Active: the walk starts at the last point; a higher cached ad raises the request.
        val active = PriceDiscoveryContext(listOf(dynamic), listOf(AdCall("other")), listOf(BigDecimal("2.50")))
        assertPrice("3.00", pd.next(active, BigDecimal.ZERO))
        assertPrice("2.50", pd.next(active, BigDecimal.ZERO))

        // A fill teaches the price; a new instance over the same store starts from it.
        pd.update("dyn", BigDecimal("2.50"), AdCallResult.Fill(BigDecimal("2.80")))
        val restored = priceDiscovery(listOf(AdCallConfig(adCall = "dyn")), config)
        assertPrice("4.20", restored.next(PriceDiscoveryContext(listOf(dynamic), listOf(AdCall("other"))), BigDecimal.ZERO))
    }

    @Test
    fun penaltyBox_fillsBelowTheRequestedPriceStopMovingTheLearnedPrice() {
        val config = PriceDiscoveryConfig(
            type = PriceDiscoveryStrategy.SEARCH,
            searchPoints = listOf(1.0),
            defaultPrice = BigDecimal("1.00"),
        )
        val pd = priceDiscovery(listOf(AdCallConfig(adCall = "dyn")), config)
        val requested = BigDecimal("2.00")

        // The first two underpaid fills still count; the third puts the box on.
        pd.update("dyn", requested, AdCallResult.Fill(BigDecimal("1.10")))
        pd.update("dyn", requested, AdCallResult.Fill(BigDecimal("1.20")))
        pd.update("dyn", requested, AdCallResult.Fill(BigDecimal("1.30")))
        assertEquals(0, BigDecimal("1.20").compareTo(pd.makeEventData()["lKP"] as BigDecimal))

        // While it is on, an underpaid fill is ignored and a fill that paid the request is learned.
        pd.update("dyn", requested, AdCallResult.Fill(BigDecimal("1.90")))
        assertEquals(0, BigDecimal("1.20").compareTo(pd.makeEventData()["lKP"] as BigDecimal))
        pd.update("dyn", requested, AdCallResult.Fill(BigDecimal("2.40")))
        assertEquals(0, BigDecimal("2.40").compareTo(pd.makeEventData()["lKP"] as BigDecimal))

        // A forced box ignores underpaid fills from the start.
        store.values.clear()
        val forced = priceDiscovery(listOf(AdCallConfig(adCall = "dyn")), config.copy(penaltyBoxForced = true))
        forced.update("dyn", requested, AdCallResult.Fill(BigDecimal("1.10")))
        assertNull(forced.makeEventData()["lKP"])
    }

    private val hybridConfig = HybridDynamicConfig(
        price = 1.0, emaAlpha = 0.5, adjustment = 0.5, nFloors = 3, safeFloorPercent = 0.5,
        nFillsSwitch = 2, outlierZThreshold = 2.0,
    )

    @Test
    fun hybridModes_emaFloorsFromTheTop_switchToBayesianAfterFills_outlierFallsBackToEma() {
        val config = PriceDiscoveryConfig(type = PriceDiscoveryStrategy.HYBRID, hybridDynamicConfig = hybridConfig)
        val pd = priceDiscovery(listOf(AdCallConfig(adCall = "dyn")), config)
        val active = PriceDiscoveryContext(listOf(dynamic), listOf(AdCall("other")))

        // EMA: floors from the safe floor (half the average 1.0) to the highest floor 1.5, served from the top.
        assertPrice("1.5", pd.next(active, BigDecimal.ZERO))
        assertPrice("0.5", pd.next(active, BigDecimal.ZERO))

        // A fill at 2.0 moves the average to 1.5 and the highest floor to 3.0.
        pd.update("dyn", BigDecimal("1.5"), AdCallResult.Fill(BigDecimal("2.0")))
        assertPrice("3.0", pd.next(active, BigDecimal.ZERO))
        assertEquals("ema", pd.makeEventData()["m"])

        // The second fill switches to the Bayesian model, which is persisted.
        pd.update("dyn", BigDecimal("3.0"), AdCallResult.Fill(BigDecimal("2.5")))
        assertEquals("bayesian", pd.makeEventData()["m"])
        assertEquals("bayesian", priceDiscovery(listOf(AdCallConfig(adCall = "dyn")), config).makeEventData()["m"])

        // A fill far outside the model (beyond 2 sigmas) drops it for EMA again.
        pd.update("dyn", BigDecimal("1.0"), AdCallResult.Fill(BigDecimal("500.0")))
        assertEquals("ema", pd.makeEventData()["m"])
    }

    @Test
    fun hybridFixed_snapsTheHybridPriceDownOntoFixedFloors_andUpOnlyWhenCold() {
        val calls = listOf(fixedCall("low", "1.00"), fixedCall("mid", "2.00"), fixedCall("high", "4.00"))
        val pd = priceDiscovery(
            calls,
            PriceDiscoveryConfig(
                type = PriceDiscoveryStrategy.HYBRID_FIXED,
                hybridDynamicConfig = hybridConfig,
                fixedHybridConfig = FixedHybridConfig(snapPercent = 0.1),
            ),
        )
        val pool = listOf(fixed("low", "1.00"), fixed("mid", "2.00"), fixed("high", "4.00"))
        val active = PriceDiscoveryContext(pool, listOf(pool[2]))
        val cold = PriceDiscoveryContext(pool, emptyList())

        // The hybrid price 1.5 has no floor within 10%: it snaps down to 1.00.
        val first = pd.next(active, BigDecimal.ZERO)
        assertEquals("low", first!!.first.id)
        assertPrice("1.00", first)
        // The next hybrid price 0.5 is below every floor: when cold it snaps up to the closest floor above...
        assertEquals("low", pd.next(cold, BigDecimal.ZERO)!!.first.id)
        // ...while calls are active it makes no call.
        assertEquals("low", pd.next(active, BigDecimal.ZERO)!!.first.id)
        assertNull(pd.next(active, BigDecimal.ZERO))
    }

    @Test
    fun normalMath_logCdfAtTheInfinities() {
        assertEquals(Double.NEGATIVE_INFINITY, NormalMath.logCdf(Double.NEGATIVE_INFINITY), 0.0)
        assertEquals(0.0, NormalMath.logCdf(Double.POSITIVE_INFINITY), 0.0)
        assertEquals(kotlin.math.ln(0.5), NormalMath.logCdf(0.0), 1e-12)
    }
}
