/*
 * Calls the history service's admin endpoints through an Apache CloseableHttpClient. Each method
 * builds a URI from the resolved base and the protocol id, adds the optional time bounds as query
 * parameters, runs the request inside clientsRequestTimed and converts the JSON API model with
 * HistoryClientValuesConverter. states reads a stream response element by element, while
 * anonymization sends one DELETE and decodes a single result.
 */
package com.valrenia.platform.client.history

import com.valrenia.platform.api.models.ApiHistoryDeleteResult
import com.valrenia.platform.api.models.ApiHistoryProtocolState
import com.valrenia.platform.client.ServiceUrl
import com.valrenia.platform.client.addContentNegotiationHeaders
import com.valrenia.platform.client.clientsRequestTimed
import com.valrenia.platform.client.handle
import com.valrenia.platform.client.stream
import com.valrenia.platform.client.history.values.ClientHistoryDeleteResult
import com.valrenia.platform.client.history.values.ClientHistoryProtocolState
import com.valrenia.platform.client.history.values.HistoryClientValuesConverter
import com.valrenia.platform.json.mapper.Marshal
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import java.net.URI
import java.time.ZonedDateTime
import java.util.UUID
import java.util.stream.Stream

class HistoryAdminHttpClient(
    baseUrl: String,
    private val client: CloseableHttpClient = HttpClients.createSystem(),
) : HistoryAdminClient {
    private val base = URI(ServiceUrl.resolve(baseUrl))

    override fun states(
        protocolId: UUID,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
    ): Stream<ClientHistoryProtocolState> {
        return clientsRequestTimed("admin", "getHistoryStates", "history") {
            val uri =
                URIBuilder(base.resolve("/admin/history/streams/states/$protocolId"))
                    .apply {
                        // A null bound adds no query parameter, and a set one is sent as
                        // ZonedDateTime.toString() text.
                        from?.let { addParameter("from", it.toString()) }
                        until?.let { addParameter("until", it.toString()) }
                    }
                    .build()

            // The lambda unmarshals and converts each element of the response stream separately,
            // not the body as a whole.
            client.stream(HttpGet(uri).apply { addStreamingHeaders() }) {
                Marshal.unmarshal<ApiHistoryProtocolState>(it)
                    .let(HistoryClientValuesConverter::fromApiHistoryProtocolState)
            }
        }
    }

    override fun anonymizeHistoricalProtocolStates(
        protocolId: UUID,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        dryRun: Boolean,
    ): ClientHistoryDeleteResult {
        return clientsRequestTimed("admin", "anonymizeHistoricalProtocolStates", "history") {
            val uri =
                URIBuilder(base.resolve("/admin/history/anonymize/$protocolId"))
                    .apply {
                        from?.let { addParameter("from", it.toString()) }
                        until?.let { addParameter("until", it.toString()) }
                        // dryRun is sent on every call as "true" or "false", even though the time
                        // bounds may be left out.
                        addParameter("dryRun", dryRun.toString())
                    }
                    .build()

            // This request uses the plain content-negotiation headers because it expects one JSON
            // result, not a stream.
            client.handle(HttpDelete(uri).apply { addContentNegotiationHeaders() }) {
                Marshal.unmarshal<ApiHistoryDeleteResult>(it)
                    .let(HistoryClientValuesConverter::fromApiHistoryDeleteResult)
            }
        }
    }

    /**
     * Closes the client even when the caller supplied it, so that client can't be used afterwards.
     */
    override fun close() {
        client.close()
    }
}

/**
 * Accept lists text/event-stream first and application/json second, so the server may answer in
 * either format.
 */
private fun HttpGet.addStreamingHeaders() {
    addHeader("Content-Type", "application/json")
    addHeader("Accept", "text/event-stream, application/json")
}
