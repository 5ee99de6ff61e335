package com.elvelin.inventory.renderer.internal.common

import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.internal.common.settings.OMSettings
import kotlin.time.Duration

data class RendererSettings(
    /** Render the creative during load, so show() only reveals it. */
    val preloadInBackground: Boolean = true,
    val omSettings: OMSettings = OMSettings(),
    val isFullscreen: Boolean = false,
    /** App-store links open as an in-app overlay instead of the store app. */
    val useInlineInstall: Boolean = false,
    /** Video clicks are ignored until this much playback; null: never clickable. */
    val enableClickAfter: Duration? = null,
    /** The close button shows after this much playback; null: only on completion/reward. */
    val showCloseButtonAfter: Duration? = null,
    val isIgnoreSafeArea: Boolean? = null,
    val orientation: RenderingOrientation? = null,
    val backPressEnabled: Boolean = false,
    val isSkipDialogEnabled: Boolean = false,
)
