package com.elvelin.felis.core.util

// Lists shared between threads: every access locks the list itself.

fun <T> MutableList<T>.addSynchronized(element: T): Boolean = synchronized(this) { add(element) }

fun <T> MutableList<T>.removeSynchronized(element: T): Boolean = synchronized(this) { remove(element) }

/** Runs [action] over a copy taken under the lock, so an action may add or remove elements. */
fun <T> MutableList<T>.forEachSynchronized(action: (T) -> Unit) =
    synchronized(this) { toList() }.forEach(action)
