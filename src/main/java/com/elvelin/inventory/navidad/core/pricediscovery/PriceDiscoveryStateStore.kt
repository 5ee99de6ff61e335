/*
 * Stores what price discovery learned as string-keyed values. The companion's key builders join a
 * fixed prefix to the ad unit id, so each unit's dynamic last known price and hybrid state (mode,
 * EMA price, highest floor, mu, log sigma, observation count) never share a key with another unit.
 * The shared-preferences store writes with apply: a read right after a write sees the new value in
 * memory, and the disk write happens later.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import android.content.SharedPreferences
import java.math.BigDecimal

/** What price discovery learned, kept across app starts. */
interface PriceDiscoveryStateStore {
    fun getBigDecimal(key: String): BigDecimal?
    fun putBigDecimal(key: String, value: BigDecimal)
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)

    companion object {
        fun dynamicLastKnownPriceKey(adUnitId: String) = "pd_dynamic_lkp_$adUnitId"
        fun hybridModeKey(adUnitId: String) = "pd_hybrid_mode_$adUnitId"
        fun hybridEmaPriceKey(adUnitId: String) = "pd_hybrid_ema_$adUnitId"
        fun hybridHighestFloorKey(adUnitId: String) = "pd_hybrid_hf_$adUnitId"
        fun hybridMuKey(adUnitId: String) = "pd_hybrid_mu_$adUnitId"
        fun hybridLogSigmaKey(adUnitId: String) = "pd_hybrid_ls_$adUnitId"
        fun hybridNObsKey(adUnitId: String) = "pd_hybrid_nobs_$adUnitId"
    }
}

/** The store in the SDK's shared preferences; numbers are kept as their plain strings. */
class SharedPreferencesPriceDiscoveryStateStore(private val prefs: SharedPreferences) : PriceDiscoveryStateStore {
    /**
     * A stored string that does not parse as a decimal reads as null, just like a missing key.
     */
    override fun getBigDecimal(key: String): BigDecimal? = prefs.getString(key, null)?.toBigDecimalOrNull()
    override fun putBigDecimal(key: String, value: BigDecimal) = prefs.edit().putString(key, value.toPlainString()).apply()
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    override fun remove(key: String) = prefs.edit().remove(key).apply()
}
