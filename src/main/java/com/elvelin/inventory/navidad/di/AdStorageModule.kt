package com.elvelin.inventory.navidad.di

import android.content.SharedPreferences
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.SharedPreferencesPriceDiscoveryStateStore
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * What the SDK keeps across app starts, in the app preferences. (The stored ads of each ad unit
 * are in its own AdStorageController, built with the unit by O7AdsNavidad.)
 */
@Module
internal object AdStorageModule {
    @Provides
    @Singleton
    fun providePriceDiscoveryStateStore(@AppPreferences prefs: SharedPreferences): PriceDiscoveryStateStore =
        SharedPreferencesPriceDiscoveryStateStore(prefs)
}
