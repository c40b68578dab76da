/*
 * Gives each transaction its own copies of the stores it touches, made on first access. Only a
 * writable transaction's commit writes them back to their masters, and then runs the registered
 * callbacks. Rollback just drops the copies, and a closed transaction rejects commit and store
 * access.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.Transaction
import java.util.Collections

internal class MemoryTransaction(
    val readOnly: Boolean = false,
) : Transaction {
    private val copies: MutableMap<KVStore<*, *>, KVStore<*, *>> = mutableMapOf()
    private var closed: Boolean = false
    /**
     * On a read-only transaction this list is unmodifiable, so calling onCommit there throws
     * UnsupportedOperationException.
     */
    private val commitCallbacks = if (readOnly) Collections.unmodifiableList(mutableListOf<() -> Unit>()) else mutableListOf()

    override fun commit() {
        assertNotClosed()
        if (!readOnly) {
            // If a master's commit throws, the callbacks do not run and the transaction stays
            // open.
            copies.forEach { (master: KVStore<*, *>, localCopy: KVStore<*, *>) ->
                @Suppress("UNCHECKED_CAST")
                (master as KVStore<Any, Any>).commit(localCopy as KVStore<Any, Any>)
            }
            commitCallbacks.forEach { it() }
        }
        closed = true
    }

    override fun rollback() {
        // Local copies are simply discarded
        closed = true
    }

    fun <K : Any, V : Any> asMap(store: KVStore<K, V>): MutableMap<K, V> {
        assertNotClosed()
        val transactionBoundCopy: KVStore<K, V> = transactionBoundCopyOf(store)
        return if (readOnly) Collections.unmodifiableMap(transactionBoundCopy.values) else transactionBoundCopy.values
    }

    fun onCommit(f: () -> Unit) {
        commitCallbacks.add(f)
    }

    val isClosed: Boolean
        get() = closed

    private fun <K : Any, V : Any> transactionBoundCopyOf(store: KVStore<K, V>): KVStore<K, V> {
        @Suppress("UNCHECKED_CAST")
        return copies.getOrPut(store) { store.copy() } as KVStore<K, V>
    }

    private fun assertNotClosed() {
        if (closed) throw TransactionAlreadyCommittedException()
    }
}
