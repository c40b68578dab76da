/*
 * Persists multinode token data. Token contexts are stored, updated and revoked, and are read back
 * either by one token or as all contexts of a protocol. Token bindings are stored and found by a
 * notification string plus a protocol id. Every write reports its outcome as a Boolean.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.multinode.token.TokenBinding
import com.valrenia.platform.multinode.token.TokenContext

interface KernelMultinodeTokens {
    fun retrieveTokenContext(
        tx: Transaction,
        token: Token,
    ): TokenContext?

    fun retrieveTokenContexts(
        tx: Transaction,
        protocolId: ProtocolId,
    ): List<TokenContext>

    fun storeTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean

    fun updateTokenContext(
        tx: Transaction,
        tokenContext: TokenContext,
    ): Boolean

    fun revokeToken(
        tx: Transaction,
        token: Token,
    ): Boolean

    fun retrieveTokenBinding(
        tx: Transaction,
        notification: String,
        protocolId: ProtocolId,
    ): TokenBinding?

    fun storeTokenBinding(
        tx: Transaction,
        tokenBinding: TokenBinding,
    ): Boolean
}
