package com.elvelin.felis.core.applicationstate

import androidx.lifecycle.Lifecycle

/**
 * The state of the whole app: [lifecycle] resumes when the app comes to the foreground and pauses
 * when it goes to the background (the process lifecycle in the app, see FelisCoreModule).
 */
class ApplicationState(val lifecycle: Lifecycle)
