package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** The app's test settings (test ads, dev mode). */
@Module
internal object A11DevelopmentModule {
    @Provides
    @Singleton
    fun provideDevelopmentModeService(): A11DevelopmentModeService = A11DevelopmentModeService()
}
