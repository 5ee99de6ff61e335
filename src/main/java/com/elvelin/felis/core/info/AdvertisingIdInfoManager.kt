/*
 * Keeps the latest advertising id. Each refreshAdvertisingId starts a fetch on the storage
 * dispatcher, stores its result and then notifies listeners; requireAdvertisingIdInfo lets a
 * caller wait for the latest fetch instead of reading the stored value.
 */
package com.elvelin.felis.core.info

import android.content.Context
import com.elvelin.felis.base.logger.`internal`
import com.elvelin.felis.core.di.annotation.StorageCoroutineDispatcher
import com.elvelin.felis.core.util.addSynchronized
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import timber.log.Timber

/**
 * Holds the advertising id, read from Google Play services off the main thread on each
 * [refreshAdvertisingId]; the listeners hear of every refresh.
 */
@Singleton
class AdvertisingIdInfoManager @Inject constructor(
    private val context: Context,
    @StorageCoroutineDispatcher ioDispatcher: CoroutineDispatcher,
) {
    /**
     * SupervisorJob: a fetch that fails does not cancel the scope, so later refreshes can still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    internal val listeners = mutableListOf<EnvironmentInfo.AdvertisingIdInfoListener>()

    @Volatile
    var advertisingIdInfo: AdvertisingIdInfo = AdvertisingIdInfo(id = null, isLimitAdTrackingEnabled = false)
        private set

    @Volatile
    private var refresh: Deferred<AdvertisingIdInfo>? = null

    /**
     * Each call replaces refresh without cancelling the earlier fetch, so whichever fetch finishes
     * last sets advertisingIdInfo.
     */
    fun refreshAdvertisingId() {
        refresh = scope.async {
            fetch().also {
                advertisingIdInfo = it
                notifyAdvertisingIdInfoRefreshed()
            }
        }
    }

    /**
     * Before the first refresh there is nothing to await, and the default with a null id is
     * returned.
     */
    suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo = refresh?.await() ?: advertisingIdInfo

    fun addAdvertisingIdInfoListener(listener: EnvironmentInfo.AdvertisingIdInfoListener) {
        listeners.addSynchronized(listener)
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks, so it runs only inside the IO scope; any
     * Exception is logged and yields a null id with limit-ad-tracking off.
     */
    private fun fetch(): AdvertisingIdInfo = try {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        AdvertisingIdInfo(info.id, info.isLimitAdTrackingEnabled)
    } catch (e: Exception) {
        Timber.internal("core").w(e, "Advertising id unavailable")
        AdvertisingIdInfo(id = null, isLimitAdTrackingEnabled = false)
    }
}
