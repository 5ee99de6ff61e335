package com.elvelin.inventory.navidad.di

import dagger.Module

/** Binds nothing: the ad units are built per ad unit id by O7AdsNavidad from the graph's parts. */
@Module
internal object AdUnitModule
