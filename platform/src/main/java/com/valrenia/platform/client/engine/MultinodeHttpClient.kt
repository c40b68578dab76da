/*
 * Calls the engine's token endpoints over HTTP so that one node can grant, revoke and route access
 * for another. createToken posts a protocol, caller and action and returns the issued token, and
 * revokeToken posts that token back. bindToken puts the token and a node URL under a notification
 * of a protocol. These calls add headers from the AuthorizationProvider and send JSON written by
 * Marshal, while ready probes the health path without them. One CloseableHttpClient serves all
 * calls until close.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiToken
import com.valrenia.platform.api.models.ApiTokenBindingRequest
import com.valrenia.platform.client.ServiceUrl
import com.valrenia.platform.client.addHeaders
import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.client.clientsRequestTimed
import com.valrenia.platform.client.handle
import com.valrenia.platform.engine.api.values.ApiTokenRequest
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientToken
import com.valrenia.platform.json.mapper.Marshal
import java.net.URI
import java.net.URL
import java.util.UUID
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients

private const val ENGINE = "/api/engine"
private const val PROTOCOLS = "$ENGINE/protocols"
private const val TOKENS = "$ENGINE/tokens"
private const val REVOKE = "$TOKENS/revoked"
/**
 * The health path is not under ENGINE, so it resolves straight off the host root.
 */
private const val HEALTH = "/actuator/health"

/**
 * Yields "/api/engine/protocols/<protocolId>/token-bindings/<notification>". The notification is
 * inserted as given.
 */
private fun bindTokenURI(
    protocolId: UUID,
    notification: String,
) =
    "$PROTOCOLS/$protocolId/token-bindings/$notification"

/**
 * Multinode client: creates and revokes the tokens that let another node call an action, and
 * binds a token to a notification. Each call is timed under the "multinode" and "engine" labels.
 */
class MultinodeHttpClient(
    baseUrl: String,
    private val client: CloseableHttpClient = HttpClients.createSystem(),
) : MultinodeClient {
    /**
     * Because each path begins with a slash, URI.resolve drops any path in this base and keeps
     * only its scheme and authority.
     */
    private val base: URI = URI(ServiceUrl.resolve(baseUrl))

    override fun createToken(
        protocolId: UUID,
        caller: String,
        action: String,
        authorizationProvider: AuthorizationProvider,
    ): ClientToken =
        clientsRequestTimed("multinode", "createToken", "engine") {
            val request = HttpPost(URIBuilder(base.resolve(TOKENS)).build())
            request.addHeaders(authorizationProvider)
            // The request body is the JSON form of an ApiTokenRequest built from the protocol id,
            // caller and action.
            val body = Marshal.asString(ApiTokenRequest(protocolId, caller, action))
            request.entity = StringEntity(body, ContentType.APPLICATION_JSON)

            this.client.handle(request) { ClientApiConverter.fromApiToken(Marshal.unmarshal<ApiToken>(it)) }
        }

    override fun revokeToken(
        token: ClientToken,
        authorizationProvider: AuthorizationProvider,
    ) {
        clientsRequestTimed("multinode", "revokeToken", "engine") {
            // Revocation is a POST of the token itself to the revoked path, not a DELETE on a
            // token URI.
            val request = HttpPost(URIBuilder(base.resolve(REVOKE)).build())
            request.addHeaders(authorizationProvider)
            // The client token is turned back into its API model before marshalling, the reverse
            // of the conversion in createToken.
            val body = Marshal.asString(ClientApiConverter.fromClientToken(token))
            request.entity = StringEntity(body, ContentType.APPLICATION_JSON)

            this.client.handle(request) { }
        }
    }

    override fun bindToken(
        notification: String,
        protocolId: UUID,
        token: ClientToken,
        node: URL,
        authorizationProvider: AuthorizationProvider,
    ) {
        clientsRequestTimed("multinode", "bindToken", "engine") {
            // For notification "n" this PUTs to
            // /api/engine/protocols/<protocolId>/token-bindings/n, so repeated calls for the same
            // protocol and notification target the same URI.
            val request = HttpPut(URIBuilder(base.resolve(bindTokenURI(protocolId, notification))).build())
            request.addHeaders(authorizationProvider)
            val binding =
                ApiTokenBindingRequest().apply {
                    this.token = token.token
                    // The node URL is sent in its string form, next to the token's raw value.
                    this.node = node.toString()
                }
            request.entity = StringEntity(Marshal.asString(binding), ContentType.APPLICATION_JSON)

            this.client.handle(request) { }
        }
    }

    /**
     * Any exception, such as a refused connection, yields false; only status 200 counts as ready.
     */
    override fun ready(): Boolean =
        runCatching {
            // This request skips addHeaders and handle, so it carries no authorization, and use
            // closes the response after the status is read.
            client.execute(HttpGet(base.resolve(HEALTH))).use { res ->
                res.statusLine.statusCode == 200
            }
        }.getOrDefault(false)

    override fun close() {
        // This also closes a client passed in by the caller.
        client.close()
    }
}
