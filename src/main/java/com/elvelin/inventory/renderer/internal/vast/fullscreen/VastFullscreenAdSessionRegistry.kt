/*
 * Process-wide registry of fullscreen VAST sessions, keyed by each session's random UUID id.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import com.elvelin.inventory.renderer.internal.common.AdSessionRegistry

internal object VastFullscreenAdSessionRegistry : AdSessionRegistry<VastFullscreenAdSession>({ it.id })
