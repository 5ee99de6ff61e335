/*
 * Builds the SDK's Dagger graph from the listed modules, seeded with the app context and the
 * O7AdsNavidad instance, and keeps one process-wide copy of it. Callers go through the companion
 * create, which returns that single copy as both NavidadGraph and NavidadDebugGraph.
 */
package com.elvelin.inventory.navidad.di

import android.content.Context
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.inventory.navidad.di.global.NavidadDebugGraph
import com.elvelin.inventory.navidad.di.global.NavidadGraph
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

/**
 * Internal Dagger `Component` of the SDK. It has all modules that declare dependencies and a
 * factory, and implements the SDK graphs.
 */
@Component(
    modules = [
        A11ConfigModule::class,
        A11PrivacyModule::class,
        AdStorageModule::class,
        AdUnitModule::class,
        AdSelectionComponentsModule::class,
        AdDisplayComponentsModule::class,
        CommonComponentsModule::class,
        CoroutinesModule::class,
        FelisModule::class,
        TaskExecutorModule::class,
        AdAdapterFactoryModule::class,
        InternalServiceModule::class,
        AppLifecycleModule::class,
        A11ContextModule::class,
        A11DevelopmentModule::class,
        TelemetryModule::class,
    ]
)
/**
 * Bindings scoped with Singleton are created once per component, and since only one component is
 * ever kept, once per process.
 */
@Singleton
internal interface NavidadComponent : NavidadGraph, NavidadDebugGraph {

    @Component.Factory
    interface Factory {
        fun create(
            @BindsInstance context: Context,
            @BindsInstance o7AdsNavidad: O7AdsNavidad,
        ): NavidadComponent
    }

    companion object {

        @Volatile
        private var instance: NavidadComponent? = null

        /**
         * The unsynchronized read serves the common case, and the second read inside the lock
         * stops two first callers from both building a graph. After the first call the arguments
         * are ignored, so a different o7AdsNavidad passed later has no effect.
         */
        internal fun create(context: Context, o7AdsNavidad: O7AdsNavidad): NavidadComponent {
            return instance ?: synchronized(this) {
                // The application context is passed rather than the given one, so the long-lived
                // graph does not hold on to an Activity.
                instance ?: DaggerNavidadComponent.factory().create(
                    context.applicationContext, o7AdsNavidad
                ).also { instance = it }
            }
        }
    }
}
