/*
 * Holds one reading of network state: three flags set at creation, plus VPN and proxy flags each
 * computed once on first read, the proxy flag from the http.proxyHost property and false if access
 * is denied.
 */
package com.elvelin.felis.core.networking.connectivity

import com.elvelin.felis.base.logger.internal

import timber.log.Timber

internal class ConnectionState(
    val isAvailable: Boolean,
    val isValidated: Boolean,
    val isWifi: Boolean,
    private val isVpnInUseDelegate: () -> Boolean
) {
    val isVpnInUse: Boolean by lazy {
        isVpnInUseDelegate()
    }
    val isProxyInUse: Boolean by lazy {
        try {
            System.getProperty("http.proxyHost") != null
        } catch (securityException: SecurityException) {
            Timber.internal("core").e(securityException, "Can't retrieve proxy settings")
            false
        }
    }
}
