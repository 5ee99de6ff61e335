package com.elvelin.felis.core.networking.connectivity

/** Watches the device's network while the app is in the foreground. */
interface ConnectivityObserver {
    fun isNetworkAvailable(): Boolean
    fun isNetworkValidated(): Boolean
    fun isVpnInUse(): Boolean
    fun isProxyInUse(): Boolean

    /** Null while there is no validated network. */
    fun getNetworkType(): NetworkType?

    fun addListener(listener: OnNetworkAvailableListener)
    fun removeListener(listener: OnNetworkAvailableListener)

    enum class NetworkType { Wifi, Cellular }

    interface OnNetworkAvailableListener {
        fun onNetworkAvailable()
        fun onNetworkLost()
    }
}
