package com.elvelin.inventory.navidad.adapters.rtb.communication

/**
 * Why the RTB server is notified about an auction; the name is sent as the "c" parameter. LOAD:
 * the bid was taken to fill the request (win). MISS: another ad won the selection (loss).
 */
enum class RtbNotificationReason {
    LOAD,
    MISS,
}
