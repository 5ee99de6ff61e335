package com.elvelin.inventory.navidad.di.global

/**
 * What the optional debug module (com.elvelin.sirius.sdk.A11Debug) reads from the graph. That
 * module is not part of this app, so nothing here is read.
 */
internal interface NavidadDebugGraph
