/*
 * Carries what MAX mediation init takes as Init and marks its outcome with Success; since the
 * class is sealed, a when over it covers just these two.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices

/** The input and the result of ApplovinMediationProxy.initializeMediation. */
sealed class ApplovinData {

    class Init(
        val sdkKey: String,
        val activity: Activity,
        val isIba: Boolean,
        val adNetworkName: String,
        val appServices: AppServices
    ) : ApplovinData() {
        /**
         * Both flags are read from the development mode service on every access, not captured at
         * construction.
         */
        val isDevMode: Boolean
            get() = appServices.developmentModeService.isDevMode

        val testAds: Boolean
            get() = appServices.developmentModeService.showTestAds
    }

    data object Success : ApplovinData()
}
