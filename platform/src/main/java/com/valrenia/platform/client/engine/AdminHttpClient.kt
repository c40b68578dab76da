/*
 * Implements AdminClient by turning each call into an Apache HTTP request on a path built from the
 * constants below, resolved against one base URI computed at construction. Every method runs
 * inside clientsRequestTimed with the labels "admin", an operation name and "engine".
 * Single-result calls add content negotiation headers and go through client.handle, while stream
 * calls add streaming headers and go through client.stream. Most calls turn the unmarshalled API
 * payload into a client value through ClientApiConverter. One CloseableHttpClient is shared by all
 * calls and is closed by close.
 */
package com.valrenia.platform.client.engine

import com.fasterxml.jackson.core.type.TypeReference
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.client.ServiceUrl
import com.valrenia.platform.client.addContentNegotiationHeaders
import com.valrenia.platform.client.addNonAuthStreamingHeaders
import com.valrenia.platform.client.clientsRequestTimed
import com.valrenia.platform.client.handle
import com.valrenia.platform.client.stream
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientCommand
import com.valrenia.platform.engine.values.ClientDeleteResult
import com.valrenia.platform.engine.values.ClientProtocolState
import com.valrenia.platform.engine.values.ClientStreamCommand
import com.valrenia.platform.engine.values.ClientStreamNotification
import com.valrenia.platform.engine.values.ClientStreamPackage
import com.valrenia.platform.engine.values.ClientStreamProtocolState
import com.valrenia.platform.engine.values.ClientValue
import com.valrenia.platform.json.mapper.Marshal
import java.net.URI
import java.time.ZonedDateTime
import java.util.UUID
import java.util.stream.Stream
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients

/**
 * Every path starts with "/", so URI.resolve against base keeps only its scheme and authority and
 * replaces any path base carries. Engine operations sit under ENGINE and streams under STREAM.
 */
private const val ENGINE = "/admin/engine"

private const val COMMANDS = "$ENGINE/commands"

private const val PROTOCOLS = "$ENGINE/protocols"

private const val ANONYMIZE = "$ENGINE/anonymize"

private const val CACHES = "$ENGINE/caches"

private const val STREAM = "/admin/streams"

private const val STREAM_NOTIFICATIONS = "$STREAM/notifications"

private const val STREAM_STATES = "$STREAM/states"

private const val STREAM_COMMANDS = "$STREAM/commands"

private const val STREAM_CURRENT_STATES = "$STREAM/current-states"

/**
 * client defaults to HttpClients.createSystem(), which configures itself from JVM system
 * properties. A client passed in is closed by close() just like the default one, so the caller
 * hands over ownership.
 */
class AdminHttpClient(
    baseUrl: String,
    private val client: CloseableHttpClient = HttpClients.createSystem(),
) : AdminClient {
    private val base: URI = URI(ServiceUrl.resolve(baseUrl))

    override fun getCommand(commandId: UUID): ClientCommand =
        clientsRequestTimed("admin", "getCommand", "engine") {
            val uri =
                URIBuilder(base.resolve("$COMMANDS/$commandId"))
                    .build()
            val request = HttpGet(uri)
            request.addContentNegotiationHeaders()

            // The block receives the response payload, unmarshals it and converts it with
            // fromApiCommand, and the value it returns becomes getCommand's result.
            this.client.handle(request) { ClientApiConverter.fromApiCommand(Marshal.unmarshal(it)) }
        }

    override fun getProtocolState(protocolId: UUID): ClientProtocolState =
        clientsRequestTimed("admin", "getProtocolState", "engine") {
            val uri =
                URIBuilder(base.resolve("$PROTOCOLS/$protocolId"))
                    .build()
            val request = HttpGet(uri)
            request.addContentNegotiationHeaders()

            this.client.handle(request) { ClientApiConverter.fromApiState(Marshal.unmarshal(it)) }
        }

    override fun all(lastEventId: Long?): Stream<ClientStreamPackage> =
        clientsRequestTimed("admin", "streams", "engine") {
            val uri =
                URIBuilder(base.resolve(STREAM))
                    .build()
            val request = HttpGet(uri)
            // lastEventId, null by default, is handed to addNonAuthStreamingHeaders. The same
            // pattern repeats in notifications, states and commands, which differ only in path and
            // converter.
            request.addNonAuthStreamingHeaders(lastEventId)

            // Unlike the other stream methods, the target type is named here as a TypeReference
            // for ApiPackageData before fromApiPackage converts each item.
            this.client.stream(request) { marshalled ->
                val apiPackage =
                    Marshal.unmarshal(marshalled, object : TypeReference<ApiPackageData>() {})
                ClientApiConverter.fromApiPackage(apiPackage)
            }
        }

    override fun notifications(lastEventId: Long?): Stream<ClientStreamNotification> =
        clientsRequestTimed("admin", "notifications", "engine") {
            val uri =
                URIBuilder(base.resolve(STREAM_NOTIFICATIONS))
                    .build()
            val request = HttpGet(uri)
            request.addNonAuthStreamingHeaders(lastEventId)

            this.client.stream(request) { ClientApiConverter.fromApiNotificationPackage(Marshal.unmarshal(it)) }
        }

    override fun states(lastEventId: Long?): Stream<ClientStreamProtocolState> =
        clientsRequestTimed("admin", "states", "engine") {
            val uri =
                URIBuilder(base.resolve(STREAM_STATES))
                    .build()
            val request = HttpGet(uri)
            request.addNonAuthStreamingHeaders(lastEventId)

            this.client.stream(request) { ClientApiConverter.fromApiProtocolStatePackage(Marshal.unmarshal(it)) }
        }

    override fun commands(lastEventId: Long?): Stream<ClientStreamCommand> =
        clientsRequestTimed("admin", "commands", "engine") {
            val uri =
                URIBuilder(base.resolve(STREAM_COMMANDS))
                    .build()
            val request = HttpGet(uri)
            request.addNonAuthStreamingHeaders(lastEventId)

            this.client.stream(request) { ClientApiConverter.fromApiCommandPackage(Marshal.unmarshal(it)) }
        }

    override fun getCurrentProtocolStates(
        prototypeId: String?,
        protocolIds: List<UUID>?,
        notCurrentState: String?,
        currentState: String?,
        commandId: String?,
    ): Stream<ClientProtocolState> =
        clientsRequestTimed("admin", "getCurrentProtocolStates", "engine") {
            // Only non-null filters become query parameters, and metadata=false is always sent.
            // For example, prototypeId "p" with two protocol ids gives metadata=false,
            // prototypeId=p and protocolIds=id1,id2, which URIBuilder then encodes.
            val uriBuilder =
                URIBuilder(base.resolve(STREAM_CURRENT_STATES))
                    .apply {
                        addParameter("metadata", "false")
                        prototypeId?.let { addParameter("prototypeId", it) }
                        // An empty list still adds protocolIds with an empty value, because
                        // joinToString yields an empty string rather than null. Only a null list
                        // leaves the parameter out.
                        protocolIds?.joinToString(",")?.let { addParameter("protocolIds", it) }
                        notCurrentState?.let { addParameter("notCurrentState", it) }
                        currentState?.let { addParameter("currentState", it) }
                        commandId?.let { addParameter("commandId", it) }
                    }.build()
            val request = HttpGet(uriBuilder)
            // The streaming headers are added with no lastEventId argument, unlike the event
            // streams.
            request.addNonAuthStreamingHeaders()

            // Each streamed item is converted with fromApiState, the same converter
            // getProtocolState uses for a single state.
            this.client.stream(request) { ClientApiConverter.fromApiState(Marshal.unmarshal(it)) }
        }

    override fun anonymize(
        protocolId: UUID,
        replacements: List<ClientValue>,
    ) {
        clientsRequestTimed("admin", "anonymize", "engine") {
            val uri =
                URIBuilder(base.resolve("$ANONYMIZE/$protocolId"))
                    .build()
            // POST on the same path that anonymizeHistoricalProtocolStates calls with DELETE, so
            // the HTTP method selects the operation.
            val request = HttpPost(uri)
            request.addContentNegotiationHeaders()

            // Convert to API for marshaling
            val apiReplacements = replacements.map { ClientApiConverter.fromClient(it) }
            // The converted replacements are serialized by Marshal.asString into the body,
            // labelled application/json.
            val body = Marshal.asString(apiReplacements)
            request.entity = StringEntity(body, ContentType.APPLICATION_JSON)

            this.client.handle(request) { }
        }
    }

    override fun anonymizeHistoricalProtocolStates(
        protocolId: UUID,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        dryRun: Boolean,
    ): ClientDeleteResult =
        clientsRequestTimed("admin", "anonymizeHistoricalProtocolStates", "engine") {
            val uri =
                URIBuilder(base.resolve("$ANONYMIZE/$protocolId"))
                    .apply {
                        // from and until are sent in ZonedDateTime.toString form, which can
                        // include a bracketed zone ID, and are left out when null. dryRun is
                        // always sent as "true" or "false".
                        from?.toString()?.let { addParameter("from", it) }
                        until?.toString()?.let { addParameter("until", it) }
                        addParameter("dryRun", dryRun.toString())
                    }.build()
            val request = HttpDelete(uri)
            request.addContentNegotiationHeaders()

            // The response is mapped with fromApiDeleteResult, so both a dry run and a real run
            // yield a ClientDeleteResult.
            this.client.handle(request) { ClientApiConverter.fromApiDeleteResult(Marshal.unmarshal(it)) }
        }

    override fun clearEngineCache() {
        clientsRequestTimed("admin", "clearEngineCache", "engine") {
            val uri =
                URIBuilder(base.resolve(CACHES))
                    .build()
            // A DELETE on the caches path with no body or parameters, and the response is
            // discarded.
            val request = HttpDelete(uri)
            request.addContentNegotiationHeaders()

            this.client.handle(request) { }
        }
    }

    /**
     * Closes the HTTP client used by every method, including one supplied to the constructor.
     */
    override fun close() {
        client.close()
    }
}
