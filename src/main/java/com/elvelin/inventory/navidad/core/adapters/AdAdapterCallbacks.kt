/*
 * Callbacks through which adapters report load and show results: the ad-unit load callback, the
 * selection processor's callback and the display controller's show callback.
 */
package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.sirius.api.AdInfo

interface AdAdapterLoadCallback {
    fun adLoaded(adAdapter: AdAdapter)

    fun adLoadFailed(adAdapter: AdAdapter, adAdapterLoadErrors: AdAdapterLoadErrors?)
}

interface AdAdapterProcessorLoadCallback {
    fun adLoaded(adAdapter: AdAdapter)

    fun adLoadFailed(adAdapter: AdAdapter, loadError: AdRequestError)
}

interface AdAdapterShowCallback {
    fun adShown(adAdapter: AdAdapter)

    fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError)

    fun adDismissed(adAdapter: AdAdapter)

    fun adCompleted(adAdapter: AdAdapter)

    fun adClicked(adAdapter: AdAdapter)

    fun onAdExpanded(adAdapter: AdAdapter)

    fun onAdCollapsed(adAdapter: AdAdapter)

    fun onRevenue(adAdapter: AdAdapter, adInfo: AdInfo?)
}
