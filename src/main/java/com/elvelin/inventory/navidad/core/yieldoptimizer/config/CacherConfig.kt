package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.NoFillConfig
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * This data class provides a configuration for the Cacher element of Yield Optimizer.
 * Properties that are missing from the JSON fall back to the defaults listed below.
 *
 * @property maxConcurrentAdCalls	[Optional] The maximum number of concurrent ad calls. Default is 1.
 *
 * @property timeoutGraceSeconds	[Optional] Timeout grace in seconds. Default is [DEFAULT_TIMEOUT_GRACE_SECONDS] (5 seconds).
 *
 * @property timeoutGraceSigma		[Optional] Sigma factor for the timeout grace. Default is null.
 *
 * @property timeoutGraceEmaFactor	[Optional] Exponential moving average factor for the timeout grace. Default is null.
 *
 * @property timeoutGraceEmaAlpha	[Optional] Alpha parameter for [timeoutGraceEmaFactor] parameter. Default is null.
 *
 * @property adCacheCapacity	    [Optional] Maximum number of ads which can be stored in the cache. Default is 1.
 *
 * @property callbackTimeoutSeconds	[Optional] Callback timeout in seconds. Default is null.
 *
 * @property sleepAfterNoFillsEpsilon	[Optional] Sleep time after sequential no-fills, used together with [epsilon]. Default is 3.
 *
 * @property epsilon	            [Optional] Scaling factor for the no-fill backoff sleep. Default is [NoFillConfig.DEFAULT_EPSILON].
 *
 * @property sleepAfterNoFillsGeneric	[Optional] Generic sleep setting after sequential no-fills. Default is 10.
 *
 * @property updateOn	[Optional] Condition the cacher updates on. Default is null.
 *
 * @property minSettingFloorPriceThreshold	[Optional] Minimum price threshold for setting a new floor price. Default is null.
 *
 */
@JsonClass(generateAdapter = true)
data class CacherConfig(
        @field:Json(name = "mCAC") val maxConcurrentAdCalls: Int = 1,
        @field:Json(name = "tGS") val timeoutGraceSeconds: Int = DEFAULT_TIMEOUT_GRACE_SECONDS,
        @field:Json(name = "tGSg") val timeoutGraceSigma: Double? = null,
        @field:Json(name = "tGEF") val timeoutGraceEmaFactor: Double? = null,
        @field:Json(name = "tGEA") val timeoutGraceEmaAlpha: Double? = null,
        @field:Json(name = "aCC") val adCacheCapacity: Int = 1,
        @field:Json(name = "cTS") val callbackTimeoutSeconds: Int? = null,
        @field:Json(name = "sANFE") val sleepAfterNoFillsEpsilon: Int = 3,
        @field:Json(name = "e") val epsilon: BigDecimal = NoFillConfig.DEFAULT_EPSILON,
        @field:Json(name = "sANFG") val sleepAfterNoFillsGeneric: Int = 10,
        @field:Json(name = "mSFPT") val minSettingFloorPriceThreshold: BigDecimal? = null,
        @field:Json(name = "uPDO") val updateOn: String? = null
) {
    companion object {
        const val DEFAULT_TIMEOUT_GRACE_SECONDS = 5
    }
}
