package com.elvelin.inventory.navidad.di.global

import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.common.running.DisplayStateController
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizerFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/** What O7AdsNavidad takes from the graph: the shared services, and the parts each ad unit gets. */
internal interface NavidadGraph {
    fun appServices(): AppServices

    fun adAdapterRegistry(): AdAdapterRegistry

    fun yieldOptimizerFactory(): YieldOptimizerFactory

    fun rtbNotificationHandler(): RtbNotificationHandler

    fun appLifecycleProvider(): AppLifecycleProvider

    /** A new one per call: each ad unit's selection runs on its own. */
    fun componentRunningController(): ComponentRunningController

    /** A new one per call: each ad unit's container has its own display state. */
    fun displayStateController(): DisplayStateController

    fun adUnitResultProcessor(): AdUnitResultProcessor

    /** The scope the ad units report their results in. */
    fun appScope(): CoroutineScope

    /** The main thread, where the ad units call the app's listeners. */
    fun mainDispatcher(): CoroutineDispatcher
}
