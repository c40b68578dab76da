/*
 * Keeps token contexts and token bindings in two in-memory key-value stores, always read and
 * written through the MemoryTransaction's map view of each store. Contexts are keyed by the
 * token's string form, and bindings by the pair of notification name and protocol id. Every method
 * casts the given Transaction to MemoryTransaction, so any other transaction type fails with a
 * ClassCastException.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.multinode.token.TokenBinding
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction

@Suppress("UNCHECKED_CAST")
class MemoryMultinodeTokens {
    /**
     * Keyed by token.toString(), so two tokens with the same string form share one entry.
     */
    private val tokens = KVStore<String, TokenContext>()
    private val tokenBindings = KVStore<NotificationProtocolId, TokenBinding>()

    fun retrieveTokenContext(
        tx: Transaction,
        token: Token,
    ): TokenContext? {
        return (tx as MemoryTransaction).asMap(tokens).get(token.toString())
    }

    fun retrieveTokenContexts(
        tx: Transaction,
        protocolId: ProtocolId,
    ): List<TokenContext> {
        // Scans every stored context, since the map is keyed by token and not by protocol; returns
        // an empty list when none match.
        return (tx as MemoryTransaction).asMap(tokens)
            .filterValues { it.protocolId == protocolId }
            .values
            .toList()
    }

    // Returns true if a context for this token already existed and was replaced.
    fun updateTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean {
        return (tx as MemoryTransaction).asMap(tokens).put(tokenContext.token.toString(), tokenContext) != null
    }

    // Returns true if no context for this token existed before.
    fun storeTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean {
        // The put replaces an existing context just as updateTokenContext does; only the meaning
        // of the returned flag differs.
        return (tx as MemoryTransaction).asMap(tokens).put(tokenContext.token.toString(), tokenContext) == null
    }

    fun revokeToken(
        tx: Transaction,
        token: Token,
    ): Boolean {
        // False when nothing was stored under the token's string form.
        return (tx as MemoryTransaction).asMap(tokens).remove(token.toString()) != null
    }

    fun retrieveTokenBinding(
        tx: Transaction,
        notification: String,
        protocolId: ProtocolId,
    ): TokenBinding? {
        return (tx as MemoryTransaction).asMap(tokenBindings).get(NotificationProtocolId(notification, protocolId))
    }

    fun storeTokenBinding(
        tx: Transaction,
        tokenBinding: TokenBinding,
    ): Boolean {
        // A binding with the same notification name and protocol id is replaced, and the method
        // returns true in every case.
        val key = NotificationProtocolId(tokenBinding.notificationName, tokenBinding.protocolId)
        (tx as MemoryTransaction).asMap(tokenBindings).put(key, tokenBinding)
        return true
    }

    fun truncate(tx: Transaction) {
        tx as MemoryTransaction
        tx.asMap(tokens).clear()
        tx.asMap(tokenBindings).clear()
    }

    /**
     * Being a data class gives equality and hashing over both fields, which the map lookup by key
     * relies on.
     */
    private data class NotificationProtocolId(val notification: String, val protocolId: ProtocolId)
}
