/*
 * Read-only key/value access: presence check, lookup, streaming of pairs or values, count and
 * batch lookup.
 */
package com.valrenia.platform.storage

import java.util.stream.Stream

interface StoreReader<K, V> {
    fun has(key: K): Boolean
    operator fun get(key: K): V?
    fun pairs(): Stream<Pair<K, V>>
    fun values(): Stream<V>
    fun size(): Long
    fun getByKeys(keys: Set<K>): Set<V>
}
