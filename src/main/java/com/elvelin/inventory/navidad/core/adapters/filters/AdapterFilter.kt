/*
 * Filters keep an adapter from loading when its filter context says a load would be useless: no
 * network, its stored ads already fill the cap, its load cap is reached, or interest-based ads are
 * not allowed for an IBA adapter. The config lists each adapter's filters by id (AdapterFilters).
 */
package com.elvelin.inventory.navidad.core.adapters.filters

import com.elvelin.felis.core.di.FelisCoreComponent
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilters

abstract class AdapterFilter(
    val adapterFilterType: AdapterFilters,
    /** Reported as the filter reason of the int-ad-request-filtered event. */
    val filterReason: String,
) {
    abstract fun isFiltered(filterContext: AdapterFilterContext): Boolean

    companion object {
        /** The filter the id names, or null for an id that names none. */
        fun create(type: AdapterFilters): AdapterFilter? = when (type) {
            AdapterFilters.TEST_SDK_FILTER -> TestSdkFilter()
            AdapterFilters.NO_CONNECTION_FILTER -> NoConnectionFilter()
            AdapterFilters.STORAGE_FILTER -> StorageFilter()
            AdapterFilters.LOAD_CAP_FILTER -> LoadCapFilter()
            AdapterFilters.IBA_FILTER -> IbaFilter()
            AdapterFilters.HB_DATA_FILTER -> null
        }
    }
}

/**
 * Filters nothing: its presence turns on the adapter's SDK callback verification
 * (BaseAdAdapter sets callbackVerification.testVerifySdk when it meets this filter).
 */
class TestSdkFilter : AdapterFilter(AdapterFilters.TEST_SDK_FILTER, "test-sdk") {
    override fun isFiltered(filterContext: AdapterFilterContext): Boolean = false
}

class NoConnectionFilter(
    private val isNetworkAvailable: () -> Boolean = {
        FelisCoreComponent.getInstance().getConnectivityObserver().isNetworkAvailable()
    },
) : AdapterFilter(AdapterFilters.NO_CONNECTION_FILTER, "no-connection") {
    override fun isFiltered(filterContext: AdapterFilterContext): Boolean = !isNetworkAvailable()
}

class StorageFilter : AdapterFilter(AdapterFilters.STORAGE_FILTER, "already-in-storage") {
    override fun isFiltered(filterContext: AdapterFilterContext): Boolean {
        val cap = filterContext.storageCap ?: return false
        return filterContext.storageCount >= cap
    }
}

class LoadCapFilter : AdapterFilter(AdapterFilters.LOAD_CAP_FILTER, "load-cap-reached") {
    override fun isFiltered(filterContext: AdapterFilterContext): Boolean {
        val cap = filterContext.maxCap ?: return false
        return filterContext.loadCount >= cap
    }
}

class IbaFilter : AdapterFilter(AdapterFilters.IBA_FILTER, "iba-not-allowed") {
    override fun isFiltered(filterContext: AdapterFilterContext): Boolean =
        filterContext.ibaAdapter && filterContext.adapterIbaStatus == false
}
