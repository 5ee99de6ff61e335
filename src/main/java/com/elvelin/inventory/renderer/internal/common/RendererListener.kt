package com.elvelin.inventory.renderer.internal.common

import com.elvelin.inventory.renderer.api.RendererError

interface RendererListener {
    fun onLoaded()

    fun onLoadFailed(error: RendererError)

    fun onShown()

    fun onShowFailed(error: RendererError)

    fun onClicked()

    fun onCompleted()

    fun onClosed()

    /** An inline MRAID ad opened its expanded, fullscreen state. */
    fun onExpanded() {}

    /** An expanded MRAID ad returned to its inline state. */
    fun onCollapsed() {}
}
