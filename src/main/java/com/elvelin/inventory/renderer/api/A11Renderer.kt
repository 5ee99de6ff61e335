package com.elvelin.inventory.renderer.api

/** Public entry point of the renderer library; bid requests report its version. */
object A11Renderer {
    private const val VERSION = "0.9.6"

    fun getVersion(): String = VERSION
}
