package com.elvelin.felis.core.config.domain

import android.graphics.Rect

/** The remote configuration for this device. */
data class DeviceInfo(val displayObstructions: DisplayObstructions? = null)

/** Display obstructions the configuration knows for this device, in pixels of the full display. */
data class DisplayObstructions(val obstructionAreas: List<Rect> = emptyList())
