/*
 * Map helpers that combine or build maps while dropping missing values.
 */
package com.elvelin.inventory.navidad.core.common

/**
 * Merges [other] into a copy of this map. For a key present in both, [reduce] gets the value from
 * [other] and the value from this map; a null result keeps the value from [other].
 */
fun <K, V> Map<K, V>.mergeReduce(other: Map<K, V>, reduce: (V, V) -> V = { _, it -> it }): Map<K, V> = LinkedHashMap<K, V>(size + other.size).apply {
    putAll(this@mergeReduce)
    // With the default reduce the existing value wins, so {a=1} merged with {a=2,b=3} gives
    // {a=1,b=3}. A null existing value takes other's value.
    other.forEach { (key, value) -> put(key, get(key)?.let { reduce(value, it) } ?: value) }
}

/**
 * Builds a [Map] from the [Pair]s whose elements are both non-null; the other [Pair]s are discarded.
 */
fun <K: Any, V: Any> mapOfNotNull(vararg pairs: Pair<K?, V?>) = pairs.filter { it.first != null && it.second != null }.map { it.first!! to it.second!! }.toMap()
