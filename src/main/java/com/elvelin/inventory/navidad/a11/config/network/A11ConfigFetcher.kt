package com.elvelin.inventory.navidad.a11.config.network

import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import kotlinx.coroutines.flow.SharedFlow

/** Gets the inventory config: fetched from the hosts, or parsed from the JSON the app gave. */
interface A11ConfigFetcher {
    /** Fetches the config of [variant] (null: the default one), trying the hosts as [policy] says. */
    suspend fun fetchConfig(policy: FetchPolicy, variant: String?): SiriusResult<InventoryConfig>

    fun parseStaticConfig(json: String): SiriusResult<InventoryConfig>

    /** One event per fetch attempt or parse. */
    val events: SharedFlow<Event>

    sealed interface Event {
        data object OnFetchSuccess : Event

        data class OnFetchFailure(val error: SiriusError) : Event
    }
}
