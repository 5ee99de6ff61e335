package com.elvelin.felis.core.info

import com.elvelin.felis.core.util.forEachSynchronized

/**
 * Passes the current advertising ID info to every registered listener.
 */
internal fun AdvertisingIdInfoManager.notifyAdvertisingIdInfoRefreshed() =
    listeners.forEachSynchronized { listener ->
        listener.onAdvertisingIdInfoRefreshed(advertisingIdInfo)
    }
