/*
 * Builds and holds the process's single Dagger graph for felis' core. create builds it once from
 * the application context, and getInstance hands that graph out afterwards. The module binds each
 * implementation to its interface and provides the shared preferences file, the IO and Default
 * dispatchers and two process-wide coroutine scopes.
 */
package com.elvelin.felis.core.di

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ProcessLifecycleOwner
import com.elvelin.felis.core.applicationstate.ApplicationState
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.felis.core.di.annotation.DefaultCoroutineDispatcher
import com.elvelin.felis.core.di.annotation.DefaultCoroutineScope
import com.elvelin.felis.core.di.annotation.MainCoroutineScope
import com.elvelin.felis.core.di.annotation.StorageCoroutineDispatcher
import com.elvelin.felis.core.info.DeviceInfo
import com.elvelin.felis.core.info.DeviceInfoImpl
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.info.EnvironmentInfoImpl
import com.elvelin.felis.core.info.EnvironmentInfoInternal
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserverImpl
import com.elvelin.felis.core.networking.servicediscovery.ServiceDiscovery
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob

/** Felis' core graph: one per process, built by FelisCore.initialize. */
@Singleton
@Component(modules = [FelisCoreModule::class])
interface FelisCoreComponent {
    /**
     * Resolves through bindEnvironmentInfo to the singleton EnvironmentInfoInternal binding, so
     * this and the internal type give the same object.
     */
    fun getEnvironmentInfo(): EnvironmentInfo
    fun getConnectivityObserver(): ConnectivityObserver
    fun getServiceDiscovery(): ServiceDiscovery

    @AppPreferences
    fun getAppPreferences(): SharedPreferences

    /**
     * The scope has a SupervisorJob, so one failed child coroutine cancels neither its siblings
     * nor the scope.
     */
    @DefaultCoroutineScope
    fun getDefaultCoroutineScope(): CoroutineScope

    @DefaultCoroutineDispatcher
    fun getDefaultCoroutineDispatcher(): CoroutineDispatcher

    @Component.Factory
    interface Factory {
        /**
         * The context becomes a binding the whole graph can inject; create passes the application
         * context, so the process-long graph keeps no activity.
         */
        fun create(@BindsInstance context: Context): FelisCoreComponent
    }

    companion object {
        /**
         * Volatile, so a thread that reads it outside the lock sees the graph once another thread
         * has stored it.
         */
        @Volatile
        private var instance: FelisCoreComponent? = null

        /** The graph FelisCore.initialize built; it throws before that. */
        fun getInstance(): FelisCoreComponent =
            instance ?: throw IllegalStateException("FelisCore is not initialized")

        /**
         * Double-checked: the first read skips the lock once the graph exists, and the second,
         * under the lock, keeps two racing first calls from building two graphs. Later calls
         * return the first graph whatever context they pass.
         */
        internal fun create(context: Context): FelisCoreComponent = instance ?: synchronized(this) {
            instance ?: DaggerFelisCoreComponent.factory().create(context.applicationContext)
                .also { instance = it }
        }
    }
}

@Module
internal abstract class FelisCoreModule {
    /**
     * Singleton sits here and not on bindEnvironmentInfo, which delegates to this binding, so both
     * types share one EnvironmentInfoImpl.
     */
    @Binds @Singleton
    abstract fun bindEnvironmentInfoInternal(impl: EnvironmentInfoImpl): EnvironmentInfoInternal

    @Binds
    abstract fun bindEnvironmentInfo(info: EnvironmentInfoInternal): EnvironmentInfo

    @Binds @Singleton
    abstract fun bindDeviceInfo(impl: DeviceInfoImpl): DeviceInfo

    @Binds @Singleton
    abstract fun bindConnectivityObserver(impl: ConnectivityObserverImpl): ConnectivityObserver

    companion object {
        private const val PREFERENCES_NAME = "com.elvelin.felis"

        @Provides @Singleton
        fun provideApplicationState(): ApplicationState = ApplicationState(ProcessLifecycleOwner.get().lifecycle)

        @Provides @Singleton @AppPreferences
        fun provideAppPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        /**
         * Unscoped, but every injection still gets Dispatchers.IO, one shared object.
         */
        @Provides @StorageCoroutineDispatcher
        fun provideStorageDispatcher(): CoroutineDispatcher = Dispatchers.IO

        @Provides @DefaultCoroutineDispatcher
        fun provideDefaultDispatcher(): CoroutineDispatcher = Dispatchers.Default

        /**
         * MainScope pairs a SupervisorJob with Dispatchers.Main; Singleton makes every injection
         * share this one scope.
         */
        @Provides @Singleton @MainCoroutineScope
        fun provideMainScope(): CoroutineScope = MainScope()

        @Provides @Singleton @DefaultCoroutineScope
        fun provideDefaultScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
