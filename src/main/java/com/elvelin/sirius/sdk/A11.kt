package com.elvelin.sirius.sdk

import com.elvelin.inventory.navidad.A11Runtime
import com.elvelin.sirius.api.A11Api

/** The ad SDK's entry point (Java: A11.INSTANCE); one runtime serves the whole process. */
object A11 : A11Api by A11Runtime()
