package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext

/** Loads one adapter for a selector: decides whether to load, waits for the result, stores it. */
interface AdSelectorProcessor {
    val adAdapter: AdAdapter
    val adUnit: AdUnits
    val type: Types
    var creativeApis: List<CreativeApi>?

    fun load(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): States

    /** Prepares the adapter before the pass loads anything; most processors need nothing. */
    fun preLoad(
        selectionContext: SelectionContext,
        selControllerCtx: SelectorControllerContext,
        activity: Activity,
        idx: Int
    ) = Unit

    /** Runs once the selector has chosen this processor's loaded ad. */
    fun postLoaded()

    fun cleanUp()

    enum class States { ACTIVE, LOADED, FAILED, TIMEOUT, STOPPED }

    enum class Types { COMMON, HB_LOADER, HB_PRE_LOADER, HB_RENDERER, TAIL_MEDIATION }
}
