/*
 * Declares a closeable client that creates, revokes and binds ClientTokens for a protocol UUID.
 * Binding also takes a notification and a target node URL, and ready() is the only call that needs
 * no AuthorizationProvider.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.engine.values.ClientToken
import java.net.URL
import java.util.UUID

interface MultinodeClient : AutoCloseable {
    fun createToken(
        protocolId: UUID,
        caller: String,
        action: String,
        authorizationProvider: AuthorizationProvider,
    ): ClientToken

    fun revokeToken(
        token: ClientToken,
        authorizationProvider: AuthorizationProvider,
    )

    fun bindToken(
        notification: String,
        protocolId: UUID,
        token: ClientToken,
        node: URL,
        authorizationProvider: AuthorizationProvider,
    )

    fun ready(): Boolean
}
