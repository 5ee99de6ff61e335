/*
 * Screen orientations a renderer can be asked to show in.
 */
package com.elvelin.inventory.renderer.api

enum class RenderingOrientation {
    PORTRAIT,
    LANDSCAPE,
}
