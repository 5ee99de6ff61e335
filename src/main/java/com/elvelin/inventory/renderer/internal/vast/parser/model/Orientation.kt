/*
 * Orientation values for VAST content: portrait, landscape or unspecified.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

enum class Orientation { PORTRAIT, LANDSCAPE, UNSPECIFIED }
