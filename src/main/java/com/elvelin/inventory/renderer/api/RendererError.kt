/*
 * A renderer failure: a category code plus an optional detail message.
 */
package com.elvelin.inventory.renderer.api

data class RendererError(
    val code: RendererErrorCode,
    val message: String? = null,
)

enum class RendererErrorCode {
    NOT_LOADED,
    ALREADY_SHOWN,
    LOAD_FAILED,
    SHOW_FAILED,
}
