package com.elvelin.inventory.navidad.a11.config

import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import com.elvelin.inventory.navidad.a11.config.network.FetchPolicy
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The SDK's inventory config: the static config the app gave at init, or the one fetched from the
 * hosts, fetched again once its refresh interval has passed.
 */
@Singleton
class A11ConfigService @Inject constructor(private val fetcher: A11ConfigFetcher) {
    private val config = MutableStateFlow<InventoryConfig?>(null)

    /** The config in use; null until one was parsed or fetched. */
    val a11Config: StateFlow<InventoryConfig?> = config.asStateFlow()

    @Volatile
    private var staticConfig: String? = null

    /**
     * Called by init: the static config is parsed, or the first fetch made, in [scope]. A config
     * kept from an earlier init (another runtime in this process) is dropped.
     */
    fun init(staticConfig: String?, scope: CoroutineScope) {
        this.staticConfig = staticConfig
        config.value = null
        scope.launch { getOrFetchConfig() }
    }

    suspend fun getOrFetchConfig(): SiriusResult<InventoryConfig> {
        val current = config.value
        if (current != null && (staticConfig != null || !current.isExpired())) {
            return SiriusResult.Success(current)
        }
        val result = staticConfig?.let(fetcher::parseStaticConfig)
            ?: fetcher.fetchConfig(FetchPolicy.DEFAULT, variant = current?.variant)
        if (result is SiriusResult.Success) config.value = result.value
        return result
    }

    private fun InventoryConfig.isExpired(): Boolean {
        val refreshInterval = configRefreshInterval ?: return false
        return System.currentTimeMillis() - lastFetchedAt >= refreshInterval.inWholeMilliseconds
    }
}
