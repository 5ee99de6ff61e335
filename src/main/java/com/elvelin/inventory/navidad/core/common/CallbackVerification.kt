package com.elvelin.inventory.navidad.core.common

import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.api.core.AdUnits
import timber.log.Timber

/**
 * In test-SDK mode ([testVerifySdk], set by the TEST_SDK_FILTER), checks that an ad network's SDK
 * delivers every callback of an ad's cycle: loaded, shown, and, unless its flag is switched off
 * for a network that lacks it, shown-callback, clicked and dismissed. Each dispatch reports what
 * has arrived so far; the first complete cycle is logged once as verified, until then what is
 * still missing is logged.
 */
class CallbackVerification(
    private val adNetworkName: String,
    private val adUnit: AdUnits?,
) {
    var testVerifySdk: Boolean = false
    var testVerifySdkShownCallback: Boolean = true
    var testVerifySdkClicked: Boolean = true
    var testVerifySdkDismissed: Boolean = true

    private var isVerified = false

    fun testSdkVerification(
        loaded: Boolean,
        shown: Boolean,
        shownForCallback: Boolean,
        clicked: Boolean,
        dismissed: Boolean,
    ) {
        if (!testVerifySdk || isVerified) return

        val missing = buildList {
            if (!loaded) add("loaded")
            if (!shown) add("shown")
            if (testVerifySdkShownCallback && !shownForCallback) add("shown-callback")
            if (testVerifySdkClicked && !clicked) add("clicked")
            if (testVerifySdkDismissed && !dismissed) add("dismissed")
        }
        if (missing.isEmpty()) {
            isVerified = true
            Timber.client("sdk-verification").i("$adNetworkName (${adUnit?.id}): all SDK callbacks verified")
        } else {
            Timber.client("sdk-verification").d("$adNetworkName (${adUnit?.id}): waiting for SDK callbacks $missing")
        }
    }
}
