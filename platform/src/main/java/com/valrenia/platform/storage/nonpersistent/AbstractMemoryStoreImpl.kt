/*
 * Keeps key-value pairs in one ConcurrentHashMap that subclasses share, answers the StoreReader
 * queries from it, and offers writes whose Boolean reports whether the map changed; close and
 * clear both empty it.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.StoreReader
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream
import java.util.stream.StreamSupport

abstract class AbstractMemoryStoreImpl<K, V> : StoreReader<K, V>, Closeable {
    protected val stash: ConcurrentHashMap<K, V> = ConcurrentHashMap()

    override fun has(key: K): Boolean {
        return this.stash.containsKey(key)
    }

    override fun values(): Stream<V> {
        return StreamSupport.stream(stash.values.spliterator(), false)
    }

    override fun get(key: K): V? {
        return this.stash[key]
    }

    override fun close() {
        this.stash.clear()
    }

    override fun pairs(): Stream<Pair<K, V>> {
        return this.stash.entries.stream().map { (k, v) -> k to v }
    }

    override fun size(): Long {
        return this.stash.size.toLong()
    }

    override fun getByKeys(keys: Set<K>): Set<V> {
        // Scans every entry instead of looking up each key; absent keys are skipped, and the Set
        // merges equal values stored under different keys.
        return this.stash.filter { entry -> keys.contains(entry.key) }.values.toSet()
    }

    open fun put(key: K, value: V): Boolean {
        val old = stash.put(key, value)
        // True for a new key or a different value, so re-putting an equal value returns false even
        // though the entry is overwritten.
        return old == null || old != value
    }

    open fun putIfAbsent(key: K, value: V): Boolean {
        return stash.putIfAbsent(key, value) == null
    }

    open fun delete(key: K): Boolean {
        return stash.remove(key) != null
    }

    fun clear() {
        stash.clear()
    }
}
