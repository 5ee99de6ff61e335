package com.elvelin.inventory.navidad.di

import dagger.Module

/**
 * Binds nothing of its own: AppLifecycleProvider, ComponentRunningController and
 * DisplayStateController have @Inject constructors (the last two unscoped, one per ad unit).
 */
@Module
internal object AppLifecycleModule
