package com.valrenia.platform.storage.nonpersistent

import java.util.ConcurrentModificationException

internal class KVStore<K, V>(
    internal val values: MutableMap<K, V> = mutableMapOf(),
    internal var version: Int = 0,
) {
    fun copy() =
        synchronized(this) {
            // Copy carries version + 1, which commit requires; copying version 3 gives 4.
            KVStore(values.toMutableMap(), version + 1)
        }

    // A local copy may only be committed if it was taken from the current version of this store
    fun commit(localCopy: KVStore<*, *>) =
        synchronized(this) {
            if (localCopy.version != version + 1) throw ConcurrentModificationException("Transaction operated on outdated store")
            version += 1
            // Clearing first drops keys the copy removed.
            values.clear()
            values.putAll(localCopy.values as Map<out K, V>)
        }
}
