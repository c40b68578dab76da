/*
 * Delivers an action message to a remote node over HTTP and turns the outcome into a
 * MessageDeliveryResult. sendActionMessage builds a JSON body from the binding's token and the
 * converted arguments and posts it to the node. It then picks a companion handler by status code,
 * and those handlers log and build the result. The companion's request config and default client
 * are built once and shared by every instance that takes the default. Network exceptions become
 * RecoverableError, while every other exception escapes to the caller.
 */
package com.valrenia.platform.engine.services.multinode

import com.fasterxml.jackson.core.type.TypeReference
import com.valrenia.npl.lang.Value
import com.valrenia.platform.api.models.ApiActionMessageIn
import com.valrenia.platform.api.models.ApiActionMessageOut
import com.valrenia.platform.engine.api.values.ApiValueProducer
import com.valrenia.platform.json.mapper.Marshal
import com.valrenia.platform.multinode.token.TokenBinding
import java.io.BufferedReader
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.apache.http.StatusLine
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.conn.ConnectTimeoutException
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder

/**
 * A caller can pass its own client, for example in tests; otherwise all instances share
 * defaultClient.
 */
internal class DefaultMultinodeMessageClient(private val client: CloseableHttpClient = defaultClient) : MultinodeMessageClient {

    companion object {
        /**
         * In seconds; times 1000 gives 5000 ms each for connecting, leasing a pooled connection
         * and waiting on socket reads.
         */
        private const val timeout = 5
        /**
         * Only defaultClient uses this config, so an injected client keeps whatever timeouts it
         * was built with.
         */
        private val requestConfig = RequestConfig.custom()
            .setConnectTimeout(timeout * 1000)
            .setConnectionRequestTimeout(timeout * 1000)
            .setSocketTimeout(timeout * 1000).build()

        /**
         * Shared by every instance built without an explicit client.
         */
        private val defaultClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()

        /**
         * A missing entity throws IllegalStateException, which isRecoverable rejects, so it
         * propagates out of sendActionMessage.
         */
        internal fun handleSuccess(tokenBinding: TokenBinding, response: CloseableHttpResponse): MessageDeliveryResult =
            MessageDeliveryResult.Success(
                (
                    response.entity?.content?.bufferedReader()?.use(BufferedReader::readText)
                        ?: error("${errorMessage(tokenBinding)}: no/empty response payload")
                    )
                    .let {
                        // The body is read to a string while the response is still open inside the
                        // caller's use block; only the result field of the parsed message is kept.
                        Marshal.unmarshal(it, object : TypeReference<ApiActionMessageOut>() {})
                    }.result
            )

        /**
         * Logs at warn level, while handleUnrecoverable logs at error; each returns the result
         * object with no further detail.
         */
        internal fun handleRecoverable(tokenBinding: TokenBinding, status: StatusLine): MessageDeliveryResult =
            MessageDeliveryResult.RecoverableError.also { logger.warn { errorMessageHttp(tokenBinding, status) } }

        internal fun handleUnrecoverable(tokenBinding: TokenBinding, status: StatusLine): MessageDeliveryResult =
            MessageDeliveryResult.UnrecoverableError.also { logger.error { errorMessageHttp(tokenBinding, status) } }

        /**
         * For status 503 with reason "Service Unavailable", the text after the prefix reads HTTP
         * '503' - 'Service Unavailable'.
         */
        internal fun errorMessageHttp(tokenBinding: TokenBinding, status: StatusLine) =
            "${errorMessage(tokenBinding)}: HTTP '${status.statusCode}' - '${status.reasonPhrase}'\""

        private fun errorMessage(tokenBinding: TokenBinding) =
            "Delivery error for node '${tokenBinding.node}' and notification '${tokenBinding.notificationName}'"

        /**
         * Only network-level failures (timeouts, socket errors, unresolved hosts) count as
         * transient.
         */
        private fun isRecoverable(e: Exception): Boolean =
            (e is SocketTimeoutException) || (e is ConnectTimeoutException) ||
                    (e is SocketException) || (e is UnknownHostException)
    }

    override fun sendActionMessage(tokenBinding: TokenBinding, arguments: List<Value>): MessageDeliveryResult {
        val request = HttpPost(tokenBinding.node.toURI().resolve("/messages"))
        val message = ApiActionMessageIn()
        message.token = tokenBinding.token.toString()
        // Each argument is converted separately, keeping the order of the list.
        message.arguments = arguments.map(ApiValueProducer::toApiValue)
        request.entity = StringEntity(
            Marshal.asString(message, object : TypeReference<ApiActionMessageIn>() {}),
            ContentType.APPLICATION_JSON,
        )

        // Only 200–204 count as success; 5xx is recoverable, while 205+, 3xx and 4xx are
        // unrecoverable.
        return try {
            // The node's string form is passed along with the request block. A 204 still goes to
            // handleSuccess, so a 204 with no entity throws.
            multinodeRequestTimed(tokenBinding.node.toString()) {
                // the response is closed after handling, releasing the connection
                client.execute(request).use { response ->
                    when (response.statusLine.statusCode) {
                        in 200..204 -> handleSuccess(tokenBinding, response)
                        in 500..599 -> handleRecoverable(tokenBinding, response.statusLine)
                        else -> handleUnrecoverable(tokenBinding, response.statusLine)
                    }
                }
            }
        } catch (e: Exception) {
            // Parsing and other non-network exceptions are rethrown rather than mapped to a
            // result.
            if (isRecoverable(e)) {
                // Unlike handleRecoverable, a network failure returns here without logging
                // anything.
                MessageDeliveryResult.RecoverableError
            } else {
                // The original exception is rethrown unchanged, for example the
                // IllegalStateException from a missing payload.
                throw e
            }
        }
    }
}
