/*
 * Keeps three publisher signals, each a MutableStateFlow starting at null. Setters replace the
 * value and getters hand out read-only views, so collectors always see the latest one.
 */
package com.elvelin.inventory.navidad.a11.pps

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What the publisher tells about the user (null: not told), sent with the RTB requests. */
class A11PublisherProvidedSignalsContext {
    private val paidUser = MutableStateFlow<Boolean?>(null)
    private val installedApps = MutableStateFlow<List<String>?>(null)
    private val userId = MutableStateFlow<String?>(null)

    fun setPaidUser(isPaidUser: Boolean?) {
        paidUser.value = isPaidUser
    }

    fun setInstalledApps(installedApps: List<String>?) {
        // toList copies the list, so later changes to the caller's list do not reach the stored
        // value.
        this.installedApps.value = installedApps?.toList()
    }

    fun setUserId(userId: String?) {
        this.userId.value = userId
    }

    fun isPaidUser(): StateFlow<Boolean?> = paidUser.asStateFlow()

    fun getInstalledApps(): StateFlow<List<String>?> = installedApps.asStateFlow()

    fun getUserId(): StateFlow<String?> = userId.asStateFlow()
}
