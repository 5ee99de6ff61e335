/*
 * Checks EnvironmentInfoImpl and DeviceInfoImpl against the test app's manifest and resources and
 * Robolectric's device. The tests cover identity and version values, the cached country code,
 * battery and screen readings, and a token and first-launch flag stored in shared preferences. A
 * hand-built lifecycle registry drives the application state. Each newInfo call builds a fresh
 * instance over the same preferences file, so a test can see stored values carry over from one
 * instance to the next.
 */
package com.elvelin.felis

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.elvelin.felis.core.applicationstate.ApplicationState
import com.elvelin.felis.core.info.AdvertisingIdInfoManager
import com.elvelin.felis.core.info.AppBuildType
import com.elvelin.felis.core.info.BatteryInfo
import com.elvelin.felis.core.info.DeviceInfoImpl
import com.elvelin.felis.core.info.EnvironmentInfoImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnvironmentInfoTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("felis-test", Context.MODE_PRIVATE)
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    /**
     * Dispatchers.Unconfined starts the instance's coroutine work at once on the calling thread,
     * so nothing waits for a dispatcher to be advanced.
     */
    private fun newInfo() = EnvironmentInfoImpl(
        ApplicationState(owner.lifecycle),
        context,
        AdvertisingIdInfoManager(context, StandardTestDispatcher()),
        { prefs },
        DeviceInfoImpl { context },
        Dispatchers.Unconfined
    )

    @Test
    fun valuesComeFromTheAppsManifestAndResources() {
        val info = newInfo()
        assertEquals("com.dorderen.icescreamunited", info.appId)
        assertEquals("no override: the package name", info.appId, info.backendAppId)
        assertEquals("0.9.8", info.appVersionName)
        assertEquals(15L, info.appVersionCode)
        assertEquals(AppBuildType.RELEASE, info.appBuildType)
        assertNull(info.appBuildFlavor)
        assertEquals("android", info.platform)
        assertEquals("IceScreamUnited/0.9.8 (com.dorderen.icescreamunited; android; 3.2.1) (gzip)", info.userAgentName)
        assertEquals("US", info.countryCode)

        // The suffix is appended to the platform name, and null clears it back to plain android.
        info.setPlatformSuffix("-x")
        assertEquals("android-x", info.platform)
        info.setPlatformSuffix(null)
        assertEquals("android", info.platform)
    }

    @Test
    fun localeIsReadAgainOnlyWhenTheAppResumesAfterAPause() {
        val info = newInfo()
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertEquals("US", info.countryCode)

        // Switching the locale to France changes nothing while the app stays resumed; only a pause
        // followed by a resume reads the country again.
        RuntimeEnvironment.setQualifiers("fr-rFR")
        assertEquals("still cached", "US", info.countryCode)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertEquals("FR", info.countryCode)
    }

    @Test
    fun deviceInfoReadsBatteryAndScreen() {
        val device = DeviceInfoImpl { context }
        // The device info reads the sticky battery broadcast: a level of 90 on a scale of 200
        // gives 90 * 100 / 200 = 45, and the full status gives true, so the result is
        // BatteryInfo(45, true).
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
        )
        assertEquals(BatteryInfo(45, true), device.batteryInfo)

        val portrait = device.screenProperties
        // After the switch to landscape, the display's width equals the old portrait height, yet
        // screenProperties still equals the portrait reading, so sizes come back in portrait
        // order.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals(portrait.screenHeight, context.resources.displayMetrics.widthPixels)
        assertEquals("landscape sizes are swapped back", portrait, device.screenProperties)
    }

    @Test
    fun appTokenAndFirstLaunchPersistAcrossInstances() = runBlocking {
        val first = newInfo()
        val token = first.appToken
        assertEquals(36, token.length)
        // The same instance answers true twice, while a new instance over the same preferences
        // answers false; the first answer is kept per instance even though the stored flag has
        // changed.
        assertTrue(first.isFirstLaunch())
        assertTrue("the same run keeps its answer", first.isFirstLaunch())

        val next = newInfo()
        assertEquals(token, next.appToken)
        assertFalse(next.isFirstLaunch())
    }
}
