package com.elvelin.inventory.navidad.o7.services

import com.elvelin.felis.core.info.EnvironmentInfo
import javax.inject.Inject

/** The app's environment (ids, versions, locale, advertising id) as the SDK sees it. */
class AppContextService @Inject constructor(val environmentInfo: EnvironmentInfo)
