/*
 * What an adapter tells its filters about itself at request time: its network and ad unit, how
 * often it loaded, how many of its ads are stored and the caps that apply, and its IBA state.
 * Adapters build it with adapterFilterContext { } or SampleAdapterFilterContext.Builder.
 */
package com.elvelin.inventory.navidad.core.adapters.filters.context

open class AdapterFilterContext(
    val providerNetworkName: String,
    val adUnitId: String?,
    val loadCount: Int = 0,
    val storageCount: Int = 0,
    /** Null when the adapter sets no storage cap. */
    val storageCap: Int? = null,
    /** Null when the adapter sets no load cap. */
    val maxCap: Int? = null,
    val staticIntegration: Boolean = false,
    /** true when interest-based ads are allowed for the network now, null when not known. */
    val adapterIbaStatus: Boolean? = null,
    val ibaAdapter: Boolean = false,
) {
    class Builder {
        var providerNetworkName: String = ""
        var adUnitId: String? = null
        var loadCount: Int = 0
        var storageCount: Int = 0
        var storageCap: Int? = null
        var maxCap: Int? = null
        var staticIntegration: Boolean = false
        var adapterIbaStatus: Boolean? = null
        var ibaAdapter: Boolean = false

        fun build(): AdapterFilterContext = AdapterFilterContext(
            providerNetworkName, adUnitId, loadCount, storageCount, storageCap, maxCap,
            staticIntegration, adapterIbaStatus, ibaAdapter,
        )
    }
}

fun adapterFilterContext(block: AdapterFilterContext.Builder.() -> Unit): AdapterFilterContext =
    AdapterFilterContext.Builder().apply(block).build()

/** A filter context built step by step with [Builder], as the mediation adapters do. */
class SampleAdapterFilterContext private constructor(
    networkName: String,
    adUnit: String?,
    loadCount: Int,
    storageCount: Int,
    storageCap: Int?,
    staticIntegration: Boolean,
    adapterIbaStatus: Boolean?,
    ibaAdapter: Boolean,
) : AdapterFilterContext(
    networkName, adUnit, loadCount, storageCount, storageCap, null, staticIntegration, adapterIbaStatus, ibaAdapter,
) {
    class Builder {
        private var networkName: String = ""
        private var adUnit: String? = null
        private var loadCount: Int = 0
        private var storageCount: Int = 0
        private var storageCap: Int? = null
        private var staticIntegration: Boolean = false
        private var adapterIbaStatus: Boolean? = null
        private var ibaAdapter: Boolean = false

        fun networkName(value: String) = apply { networkName = value }
        fun adUnit(value: String?) = apply { adUnit = value }
        fun loadCount(value: Int) = apply { loadCount = value }
        fun storageCount(value: Int) = apply { storageCount = value }
        fun storageCap(value: Int) = apply { storageCap = value }
        fun isStaticIntegration(value: Boolean) = apply { staticIntegration = value }
        fun adapterIbaStatus(value: Boolean?) = apply { adapterIbaStatus = value }
        fun isIbaAdapter(value: Boolean) = apply { ibaAdapter = value }

        fun build(): SampleAdapterFilterContext = SampleAdapterFilterContext(
            networkName, adUnit, loadCount, storageCount, storageCap, staticIntegration, adapterIbaStatus, ibaAdapter,
        )
    }
}
