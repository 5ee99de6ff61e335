package com.elvelin.inventory.navidad.core.selection.conditions

import com.elvelin.inventory.navidad.core.common.StopConditions
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext

/** Decides, before each adapter load and after each pass, whether a selector stops. */
interface StopCondition {
    val name: StopConditions
    /** A stop of this condition means the selection filled. */
    val isStoppedWithFill: Boolean
    fun isStopped(selectionContext: SelectionContext): Boolean
}

/** A stop forced from outside the selection (the app went to the background): the run is interrupted. */
interface ForceStopCondition : StopCondition

/** Stops with fill once the selection's storage holds an ad. */
class AdLoadedStopCondition(override val name: StopConditions) : StopCondition {
    override val isStoppedWithFill = true
    override fun isStopped(selectionContext: SelectionContext): Boolean =
        (selectionContext.adStorageController?.storageSize ?: 0) > 0
}

/** Stops without fill once [maxIterations] passes over all processors are done. */
class IterationStopCondition(override val name: StopConditions, private val maxIterations: Int) : StopCondition {
    override val isStoppedWithFill = false
    override fun isStopped(selectionContext: SelectionContext): Boolean = selectionContext.iteration >= maxIterations
}

/** Stops the selection while the app is not started. */
class AppInBackgroundStopCondition(
    override val name: StopConditions,
    private val isAppStarted: () -> Boolean,
) : ForceStopCondition {
    override val isStoppedWithFill = false
    override fun isStopped(selectionContext: SelectionContext): Boolean = !isAppStarted()
}
