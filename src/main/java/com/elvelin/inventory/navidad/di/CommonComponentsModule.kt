package com.elvelin.inventory.navidad.di

import dagger.Module

/** Binds nothing of its own: AppServices, its services and the filter factory bind themselves. */
@Module
internal object CommonComponentsModule
