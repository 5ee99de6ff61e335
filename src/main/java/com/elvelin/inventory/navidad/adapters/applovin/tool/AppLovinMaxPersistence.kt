/*
 * Stores the verbose logging and creative debugger toggles in a private SharedPreferences file;
 * both read false until set.
 */
package com.elvelin.inventory.navidad.adapters.applovin.tool

import android.content.Context
import android.content.SharedPreferences

/** Keeps the debug menu's applovin options across app starts; [init] must run first. */
object AppLovinMaxPersistence {
    private const val PREFS_NAME = "a11_applovin_max_test_tool"
    private const val KEY_VERBOSE_LOGGING = "verbose_logging"
    private const val KEY_CREATIVE_DEBUGGER = "creative_debugger"

    /**
     * lateinit: any get or set before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Uses the application context, so the store does not hold the context passed in.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getVerboseLogging(): Boolean = prefs.getBoolean(KEY_VERBOSE_LOGGING, false)

    /**
     * apply writes to disk asynchronously, but a read right after already sees the new value in
     * memory.
     */
    fun setVerboseLogging(enabled: Boolean) = prefs.edit().putBoolean(KEY_VERBOSE_LOGGING, enabled).apply()

    fun getCreativeDebuggerEnabled(): Boolean = prefs.getBoolean(KEY_CREATIVE_DEBUGGER, false)

    fun setCreativeDebuggerEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_CREATIVE_DEBUGGER, enabled).apply()
}
