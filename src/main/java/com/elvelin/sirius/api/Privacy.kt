package com.elvelin.sirius.api

/** The user's privacy choices, as the app knows them. */
interface Privacy {
    fun setUserConsent(userConsent: UserConsent)

    /** CCPA: the user opted out of the sale of personal data. */
    fun setDoNotSell(doNotSell: Boolean)

    /** COPPA: the app treats the user as a child; only taken before init. */
    fun setChildDirected(isChildDirected: Boolean)
}
