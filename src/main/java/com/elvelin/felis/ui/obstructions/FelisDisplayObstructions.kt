/*
 * Returns one DisplayObstructions per activity: the first request builds it through the Dagger
 * component using the shared core component, and later requests get the cached instance.
 */
package com.elvelin.felis.ui.obstructions

import android.app.Activity
import com.elvelin.felis.core.di.FelisCoreComponent
import com.elvelin.felis.core.util.ActivityCache
import com.elvelin.felis.ui.di.DaggerDisplayObstructionsComponent

object FelisDisplayObstructions {
    private val cache: ActivityCache<DisplayObstructions> = ActivityCache()

    fun getInstance(activity: Activity): DisplayObstructions {
        return cache.get(activity) {
            DaggerDisplayObstructionsComponent.factory()
                .create(
                    core = FelisCoreComponent.getInstance(),
                    activity = activity
                ).getDisplayObstructions()
        }
    }
}
