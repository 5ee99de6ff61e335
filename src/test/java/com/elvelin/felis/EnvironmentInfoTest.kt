package com.elvelin.felis

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.elvelin.felis.core.applicationstate.ApplicationState
import com.elvelin.felis.core.info.AdvertisingIdInfoManager
import com.elvelin.felis.core.info.AppBuildType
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

        info.setPlatformSuffix("-x")
        assertEquals("android-x", info.platform)
        info.setPlatformSuffix(null)
        assertEquals("android", info.platform)
    }

    @Test
    fun appTokenAndFirstLaunchPersistAcrossInstances() = runBlocking {
        val first = newInfo()
        val token = first.appToken
        assertEquals(36, token.length)
        assertTrue(first.isFirstLaunch())
        assertTrue("the same run keeps its answer", first.isFirstLaunch())

        val next = newInfo()
        assertEquals(token, next.appToken)
        assertFalse(next.isFirstLaunch())
    }
}
