package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.content.SharedPreferences
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.NormalMath
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Learns how often the app asks to show an ad: an EMA (alpha timeoutGraceEmaAlpha) of the
 * seconds between show requests, persisted through [store]. With timeoutGraceEmaFactor set, the
 * grace between ad calls is that factor of the EMA (at most timeoutGraceEmaMax), else the
 * configured timeoutGrace. Intervals longer than timeoutGraceEmaMax are not learned.
 */
class TimeoutGraceEma(private val now: () -> Long, private val store: Store?) {

    interface Store {
        fun loadEmaSecs(): Double?
        fun saveEmaSecs(emaSecs: Double)
    }

    data class Sample(val intervalSecs: Double, val emaSecs: Double?, val discarded: Boolean)

    private var lastShowMillis: Long? = null
    private var emaSecs: Double? = store?.loadEmaSecs()

    fun recordShow(configuration: CacherConfiguration): Sample? {
        val ts = now()
        val last = lastShowMillis
        lastShowMillis = ts
        if (last == null) return null
        val interval = (ts - last) / 1000.0
        val max = configuration.timeoutGraceEmaMax
        if (max != null && interval > max.toDouble(DurationUnit.SECONDS)) return Sample(interval, emaSecs, true)
        val alpha = configuration.timeoutGraceEmaAlpha ?: return Sample(interval, emaSecs, false)
        val updated = emaSecs?.let { NormalMath.ema(it, interval, alpha) } ?: interval
        emaSecs = updated
        store?.saveEmaSecs(updated)
        return Sample(interval, updated, false)
    }

    fun graceBase(configuration: CacherConfiguration): Duration {
        val learned = effectiveShowIntervalSecs(configuration) ?: return configuration.timeoutGrace
        val grace = (learned * (configuration.timeoutGraceEmaFactor ?: 1.0)).toDuration(DurationUnit.SECONDS)
        return configuration.timeoutGraceEmaMax?.let { minOf(grace, it) } ?: grace
    }

    /** The learned show interval, when the grace follows it. */
    fun effectiveShowIntervalSecs(configuration: CacherConfiguration): Double? =
        if (configuration.timeoutGraceEmaFactor != null) emaSecs else null
}

/** The learned show interval of one ad unit, in shared preferences. */
class SharedPreferencesTimeoutGraceEmaStore(private val prefs: SharedPreferences, adUnitId: String) : TimeoutGraceEma.Store {
    private val key = "yo_show_interval_ema_$adUnitId"
    override fun loadEmaSecs(): Double? = prefs.getString(key, null)?.toDoubleOrNull()
    override fun saveEmaSecs(emaSecs: Double) = prefs.edit().putString(key, emaSecs.toString()).apply()
}
