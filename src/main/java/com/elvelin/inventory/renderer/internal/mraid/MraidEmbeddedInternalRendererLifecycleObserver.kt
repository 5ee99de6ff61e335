package com.elvelin.inventory.renderer.internal.mraid

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Releases an inline MRAID ad when the activity that shows it is destroyed. */
internal class MraidEmbeddedInternalRendererLifecycleObserver(
    private val renderer: MraidEmbeddedInternalRenderer,
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        renderer.cleanup()
    }
}
