/*
 * Process-wide registry of fullscreen MRAID sessions, keyed by each session's id.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import com.elvelin.inventory.renderer.internal.common.AdSessionRegistry

internal object MraidFullscreenAdSessionRegistry : AdSessionRegistry<MraidFullscreenAdSession>({ it.id })
