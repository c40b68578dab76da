/*
 * Stores token contexts keyed by the token's string form, and token bindings keyed by notification
 * name plus protocol id. Both live in maps reached through the transaction.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.multinode.token.TokenBinding
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.storage.TokenStorage
import com.valrenia.platform.storage.Transaction

class MemoryTokenStore : TokenStorage {
    private val tokens = KVStore<String, TokenContext>()
    private val tokenBindings = KVStore<NotificationProtocolId, TokenBinding>()

    override fun retrieveTokenContext(
        tx: Transaction,
        token: Token,
    ): TokenContext? = (tx as MemoryTransaction).asMap(tokens)[token.toString()]

    /**
     * Scans all stored contexts and returns every one whose protocol id matches; it returns an
     * empty list when none match.
     */
    override fun retrieveTokenContexts(
        tx: Transaction,
        protocolId: ProtocolId,
    ): List<TokenContext> =
        (tx as MemoryTransaction).asMap(tokens).filterValues { it.protocolId == protocolId }.map { it.value }

    /**
     * Writes in every case but returns true only when a context for this token already existed.
     */
    override fun updateTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean = (tx as MemoryTransaction).asMap(tokens).put(tokenContext.token.toString(), tokenContext) != null

    /**
     * Same write as updateTokenContext, but it returns true only when no context existed before,
     * so an existing one is still overwritten.
     */
    override fun storeTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean = (tx as MemoryTransaction).asMap(tokens).put(tokenContext.token.toString(), tokenContext) == null

    override fun revokeToken(
        tx: Transaction,
        token: Token,
    ): Boolean = (tx as MemoryTransaction).asMap(tokens).remove(token.toString()) != null

    override fun retrieveTokenBinding(
        tx: Transaction,
        notification: String,
        protocolId: ProtocolId,
    ): TokenBinding? = (tx as MemoryTransaction).asMap(tokenBindings)[NotificationProtocolId(notification, protocolId)]

    /**
     * Overwrites any binding with the same name and protocol, and reports true every time.
     */
    override fun storeTokenBinding(
        tx: Transaction,
        tokenBinding: TokenBinding,
    ): Boolean {
        val key = NotificationProtocolId(tokenBinding.notificationName, tokenBinding.protocolId)
        (tx as MemoryTransaction).asMap(tokenBindings)[key] = tokenBinding
        return true
    }

    /**
     * Data class equality and hashing let this pair work as a composite map key.
     */
    private data class NotificationProtocolId(
        val notification: String,
        val protocolId: ProtocolId,
    )
}
