/*
 * Declares transaction-scoped persistence of token contexts, looked up by token or protocol id,
 * and of token bindings, looked up by notification plus protocol id; the write and revoke
 * operations report their outcome as a Boolean.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.multinode.token.TokenBinding
import com.valrenia.platform.multinode.token.TokenContext

interface TokenStorage {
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

    /**
     * The lookup takes both the notification string and the protocol id, and the nullable result
     * lets callers handle a missing binding.
     */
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
