package com.elvelin.felis.core.util

import android.content.SharedPreferences

// A value stored under the key with another type gives the default instead of a ClassCastException.

fun SharedPreferences.getStringSafe(key: String, defValue: String?): String? =
    try { getString(key, defValue) } catch (e: ClassCastException) { defValue }

fun SharedPreferences.getLongSafe(key: String, defValue: Long): Long =
    try { getLong(key, defValue) } catch (e: ClassCastException) { defValue }

fun SharedPreferences.getBooleanSafe(key: String, defValue: Boolean): Boolean =
    try { getBoolean(key, defValue) } catch (e: ClassCastException) { defValue }
