package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import dagger.Module
import dagger.Provides

/** The display parts shared by the full-page and MREC ad units (the rest is built per unit). */
@Module
internal object AdDisplayComponentsModule {
    /**
     * The shown result's new state is already set on it, and the storage counts or drops it; these
     * units load again only when the app calls load(), so a state change asks nothing more.
     */
    @Provides
    fun provideAdUnitResultProcessor(): AdUnitResultProcessor = AdUnitResultProcessor { _, _ -> }
}
