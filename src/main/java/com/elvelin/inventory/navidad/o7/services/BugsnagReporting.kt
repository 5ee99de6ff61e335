package com.elvelin.inventory.navidad.o7.services

import com.elvelin.felis.base.logger.`internal`
import com.elvelin.inventory.api.core.AdTypes
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

/**
 * Crash-report metadata of the SDK, one value per key and ad type (for example
 * "lastShownAdProviderFor" + "interstitial"), sent along with each non-fatal crash report.
 */
object BugsnagReporting {
    private val metadata = ConcurrentHashMap<String, String>()

    fun addMetadataByAdType(key: String, value: Any?, adType: AdTypes) {
        metadata[key + adType.id] = value.toString()
    }

    fun reportNonFatalCrash(throwable: Throwable) {
        Timber.internal("errors").e(throwable, "Non-fatal crash; metadata: ${metadata.toSortedMap()}")
    }
}
