package com.elvelin.inventory.navidad.di

import dagger.Module
import dagger.Provides
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher of the main thread, where the ad units call the app's listeners. */
@Module
internal object CoroutinesModule {
    @Provides
    fun provideMainDispatcher(): CoroutineDispatcher = Dispatchers.Main
}
