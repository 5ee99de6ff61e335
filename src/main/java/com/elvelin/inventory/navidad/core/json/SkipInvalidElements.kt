package com.elvelin.inventory.navidad.core.json

import com.squareup.moshi.JsonQualifier

/** Marks a List whose malformed elements are dropped instead of failing the whole read. */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SkipInvalidElements
