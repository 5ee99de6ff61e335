package com.elvelin.inventory.navidad.a11.privacy

import com.elvelin.sirius.api.UserConsent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's privacy choices as the app gave them (null: not given), read by the legislation
 * service, the networks' privacy settings and the RTB request.
 */
class A11PrivacyService {
    private val userConsent = MutableStateFlow<UserConsent?>(null)
    private val doNotSell = MutableStateFlow<Boolean?>(null)

    /** Set once, at init (O7AdsNavidad.init); networks are disabled for child-directed apps. */
    @Volatile
    var isChildDirected: Boolean? = null
        internal set

    fun setUserConsent(userConsent: UserConsent) {
        this.userConsent.value = userConsent
    }

    fun setDoNotSell(doNotSell: Boolean) {
        this.doNotSell.value = doNotSell
    }

    fun getUserConsent(): StateFlow<UserConsent?> = userConsent.asStateFlow()

    fun getDoNotSell(): StateFlow<Boolean?> = doNotSell.asStateFlow()
}
