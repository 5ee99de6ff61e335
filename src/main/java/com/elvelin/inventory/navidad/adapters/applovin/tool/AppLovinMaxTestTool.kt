/*
 * Exposes AppLovin MAX debug controls to the A11 adapter test tool. It offers two persisted
 * boolean options, for verbose logging and the creative debugger, plus a read-only test-ads flag
 * read from the manifest and two launchers for the SDK's debugger screens. init loads
 * AppLovinMaxPersistence, copies the saved values into AppLovinMaxDebugValues and pushes them into
 * the option UI. Later toggles arrive through onBoolValueChanged, which updates the same fields
 * and persists them.
 */
package com.elvelin.inventory.navidad.adapters.applovin.tool

import android.content.Context
import android.content.pm.PackageManager
import com.applovin.sdk.AppLovinSdk
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.a11.A11AdapterTestTool
import timber.log.Timber

/**
 * The option ids declared here are the same string keys used by updateOptionValue in init and
 * matched in onBoolValueChanged, so renaming one means changing all three places.
 */
internal class AppLovinMaxTestTool : A11AdapterTestTool(
    options = listOf(
        Option.BooleanOption(
            id = "max-verbose-logging",
            label = "MAX verbose logging",
            description = "Enables verbose logging for this adapter.\nAlways active if A11.setDevelopmentModeEnabled(true)."
        ),
        Option.BooleanOption(
            id = "max-creative-debugger",
            label = "MAX Creative Debugger",
            description = "Enables the MAX Creative Debugger for this adapter."
        )
    )
) {
    override val title = "AppLovin MAX Adapter"
    override val adapterId = "applovin"

    override val description =
        "MAX test ads are controlled at build time by AndroidManifest meta-data `applovin.sdk.is_test_environment` (true|false). " +
        "The SDK reads it at process start, so there is no runtime toggle here. " +
        "Defaults to true in this app."

    /**
     * Each launcher wraps the SDK call in runCatching, so a failure to open a debugger is logged
     * under the "max" tag instead of propagating out of the action.
     */
    override val activityLaunchers = listOf(
        ActivityLauncher(
            "MAX - Mediation Debugger",
            action = { activity ->
                runCatching { AppLovinSdk.getInstance(activity).showMediationDebugger() }
                    .onFailure { e ->
                        Timber.internal("max").e(e, "[AppLovinMaxTestTool] Failed to open Mediation Debugger.")
                    }
            }
        ),
        ActivityLauncher(
            "MAX - Creative Debugger",
            action = { activity ->
                runCatching { AppLovinSdk.getInstance(activity).showCreativeDebugger() }
                    .onFailure { e ->
                        Timber.internal("max").e(e, "[AppLovinMaxTestTool] Failed to open Creative Debugger.")
                    }
            }
        )
    )

    /**
     * The saved values are assigned to AppLovinMaxDebugValues before they are reflected in the UI.
     * That way the in-memory state already matches what the options show.
     */
    override fun init(context: Context) {
        AppLovinMaxPersistence.init(context)
        val savedVerbose = AppLovinMaxPersistence.getVerboseLogging()
        val savedCreativeDebugger = AppLovinMaxPersistence.getCreativeDebuggerEnabled()

        AppLovinMaxDebugValues.verboseLogging = savedVerbose
        AppLovinMaxDebugValues.creativeDebuggerEnabled = savedCreativeDebugger
        // Display only; cannot be changed at runtime.
        AppLovinMaxDebugValues.testAds = readManifestTestEnvironmentFlag(context)

        updateOptionValue("max-verbose-logging", Value.Bool(savedVerbose))
        updateOptionValue("max-creative-debugger", Value.Bool(savedCreativeDebugger))
    }

    /**
     * Returns false when the application has no metadata, when the key is absent, or when anything
     * in the block throws, such as getApplicationInfo failing for the package name.
     */
    private fun readManifestTestEnvironmentFlag(context: Context): Boolean {
        return runCatching {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val md = ai.metaData ?: return@runCatching false
            // The value is tried first as a boolean and then as a string, because
            // Bundle.getBoolean returns the default false when the entry is stored as another
            // type. For example, a String "TRUE" fails the first check but passes the
            // case-insensitive second one.
            if (!md.containsKey("applovin.sdk.is_test_environment")) return@runCatching false
            // Could be set via <meta-data android:value="true" /> or <meta-data android:value="false" />
            md.getBoolean("applovin.sdk.is_test_environment", false) ||
                md.getString("applovin.sdk.is_test_environment")?.equals("true", ignoreCase = true) == true
        }.getOrDefault(false)
    }

    /**
     * Keys other than the two option ids are ignored. For a known key, the in-memory debug value
     * is updated before it is written to persistence.
     */
    override fun onBoolValueChanged(key: String, value: Value.Bool) {
        when (key) {
            "max-verbose-logging" -> {
                AppLovinMaxDebugValues.verboseLogging = value.v
                AppLovinMaxPersistence.setVerboseLogging(value.v)
            }
            "max-creative-debugger" -> {
                AppLovinMaxDebugValues.creativeDebuggerEnabled = value.v
                AppLovinMaxPersistence.setCreativeDebuggerEnabled(value.v)
            }
        }
    }
}
