package com.elvelin.inventory.api.o7.legislation

/** Whether the user passed the app's age gate. */
enum class AgeGateState {
    PASSED,
    NOT_PASSED,
    UNKNOWN,
}
