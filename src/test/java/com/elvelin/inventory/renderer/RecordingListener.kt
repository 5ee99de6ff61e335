/*
 * Logs each renderer callback by name in call order, with failures tagged by their error code, so
 * a test can compare a whole sequence with one assertEquals.
 */
package com.elvelin.inventory.renderer

import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.internal.common.RendererListener

/** Records the renderer's callbacks by name, failures with their error code. */
class RecordingListener : RendererListener {
    /**
     * A plain, unsynchronized list, read by the tests after idling the main looper.
     */
    val events = mutableListOf<String>()

    override fun onLoaded() { events += "loaded" }
    override fun onLoadFailed(error: RendererError) { events += "loadFailed:${error.code}" }
    override fun onShown() { events += "shown" }
    override fun onShowFailed(error: RendererError) { events += "showFailed:${error.code}" }
    override fun onClicked() { events += "clicked" }
    override fun onCompleted() { events += "completed" }
    override fun onClosed() { events += "closed" }
    override fun onExpanded() { events += "expanded" }
    override fun onCollapsed() { events += "collapsed" }
}
