/*
 * Implements the kernel's multinode token storage by handing each call, transaction included, to
 * the in-memory token store. Token contexts are looked up either by token or by protocol id. Token
 * bindings are looked up by notification name together with protocol id. Store, update and revoke
 * return the store's Boolean result unchanged.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.multinode.token.TokenBinding
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.storage.KernelMultinodeTokens
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryMultinodeTokens

class MemoryKernelMultinodeTokens(
    private val tokens: MemoryMultinodeTokens,
) : KernelMultinodeTokens {
    override fun retrieveTokenContext(
        tx: Transaction,
        token: Token,
    ): TokenContext? = tokens.retrieveTokenContext(tx, token)

    override fun retrieveTokenContexts(
        tx: Transaction,
        protocolId: ProtocolId,
    ): List<TokenContext> = tokens.retrieveTokenContexts(tx, protocolId)

    /**
     * This class adds no checks of its own. The store alone decides whether storing an existing
     * context, or updating or revoking a missing one, reports false.
     */
    override fun storeTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean = tokens.storeTokenContext(tx, tokenContext)

    override fun updateTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean = tokens.updateTokenContext(tx, tokenContext)

    override fun revokeToken(
        tx: Transaction,
        token: Token,
    ): Boolean = tokens.revokeToken(tx, token)

    override fun retrieveTokenBinding(
        tx: Transaction,
        notification: String,
        protocolId: ProtocolId,
    ): TokenBinding? = tokens.retrieveTokenBinding(tx, notification, protocolId)

    override fun storeTokenBinding(
        tx: Transaction,
        tokenBinding: TokenBinding,
    ): Boolean = tokens.storeTokenBinding(tx, tokenBinding)
}
