/*
 * Implements the engine's application routes over Apache HttpClient. Each request method resolves
 * a route constant against base, adds authorization headers with addHeaders or
 * addStreamingHeaders, and passes the request to handle for one reply or to stream for a sequence
 * of items. Replies are decoded by Marshal, then turned into client values by ClientApiConverter
 * or a parser object. Every request method except ready runs inside clientsRequestTimed. The base
 * URI and the HTTP client are fixed at construction and shared by all calls, and close shuts down
 * that shared client.
 */
package com.valrenia.platform.client.engine

import com.fasterxml.jackson.core.type.TypeReference
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.api.models.ApiProtocolStateWithMetadata
import com.valrenia.platform.api.models.ApiValueResponse
import com.valrenia.platform.client.ServiceUrl
import com.valrenia.platform.client.addHeaders
import com.valrenia.platform.client.addStreamingHeaders
import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.client.clientsRequestTimed
import com.valrenia.platform.client.handle
import com.valrenia.platform.client.stream
import com.valrenia.platform.engine.api.values.ApiClaims
import com.valrenia.platform.engine.api.values.ApiProtocolInstantiation
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientCommand
import com.valrenia.platform.engine.values.ClientHistoricalProtocolState
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientProtocolState
import com.valrenia.platform.engine.values.ClientProtocolStateWithMetadata
import com.valrenia.platform.engine.values.ClientStreamCommand
import com.valrenia.platform.engine.values.ClientStreamNotification
import com.valrenia.platform.engine.values.ClientStreamPackage
import com.valrenia.platform.engine.values.ClientStreamProtocolState
import com.valrenia.platform.engine.values.ClientStreamPrototype
import com.valrenia.platform.engine.values.ClientValue
import com.valrenia.platform.engine.values.ClientValueResponse
import com.valrenia.platform.json.mapper.Marshal
import java.net.URI
import java.time.ZonedDateTime
import java.util.UUID
import java.util.stream.Stream
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients

/**
 * These are the application routes under /api, matching the /admin routes in AdminHttpClient.
 */
private const val ENGINE = "/api/engine"

/**
 * Used by listSources, which adds the command id as a query parameter.
 */
private const val SOURCES = "$ENGINE/environment/list"

/**
 * The file id is appended to this route as a further path segment.
 */
private const val SOURCE = "$ENGINE/environment/file"

private const val PROTOCOLS = "$ENGINE/protocols"

private const val COMMANDS = "$ENGINE/commands"

/**
 * Sent on its own, this root route serves the combined stream read by all.
 */
private const val STREAM = "/api/streams"

private const val COMMANDS_STREAM = "$STREAM/commands"

private const val STATES_STREAM = "$STREAM/states"

private const val NOTIFICATIONS_STREAM = "$STREAM/notifications"

/**
 * This route and the two "current" routes after it take optional filters as query parameters
 * instead of a lastEventId.
 */
private const val CURRENT_ARCHIVED_STATES_STREAM = "$STREAM/current-archived-states"

private const val CURRENT_COMMANDS_STREAM = "$STREAM/current-commands"

private const val CURRENT_STATES_STREAM = "$STREAM/current-states"

private const val PROTOTYPES_STREAM = "$STREAM/prototypes"

/**
 * Probed by ready without authorization headers.
 */
private const val HEALTH = "/actuator/health"

/**
 * The UUID is written in its toString form, so action "pay" gives
 * "/api/engine/protocols/<protocolId>/actions/pay".
 */
internal fun doSelectActionURI(
    protocolId: UUID,
    action: String,
) = "$PROTOCOLS/$protocolId/actions/$action"

/**
 * partyName is inserted into the path as given.
 */
internal fun changeProtocolAccessURI(
    protocolId: UUID,
    partyName: String,
) = "$PROTOCOLS/$protocolId/access/$partyName"

/**
 * Application client for the engine's /api routes: sources, protocols, actions, commands and the
 * event streams. Each call sends the caller's authorization and is timed under the "application"
 * and "engine" labels. base and client are read by SelectActionCall.
 */
class ApplicationHttpClient(
    baseUrl: String,
    internal val client: CloseableHttpClient = HttpClients.createSystem(),
) : ApplicationClient {
    internal val base: URI = URI(ServiceUrl.resolve(baseUrl))

    /**
     * SourcesParser decodes the reply into a String-to-UUID map.
     */
    override fun listSources(
        commandId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): Map<String, UUID> =
        clientsRequestTimed("application", "listSources", "engine") {
            // URIBuilder encodes query values, although a UUID string needs no escaping.
            val uri =
                URIBuilder(base.resolve(SOURCES))
                    .apply { addParameter("commandId", commandId.toString()) }
                    .build()
            val request = HttpGet(uri)
            request.addHeaders(authorizationProvider)

            // The parser is built anew for each call around the shared Marshal mapper.
            this.client.handle(request, SourcesParser(Marshal))
        }

    override fun source(
        fileId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): String =
        clientsRequestTimed("application", "source", "engine") {
            // The id goes into the path rather than the query, so it cannot be sent without a
            // value.
            val uri =
                URIBuilder(base.resolve("$SOURCE/$fileId"))
                    .build()
            val request = HttpGet(uri)
            // The source comes back as plain text.
            request.addHeaders(authorizationProvider, ContentType.TEXT_PLAIN.mimeType)

            this.client.handle(request, ApplicationHttpClientSourceIdentity)
        }

    /**
     * Sends a POST whose JSON body describes the new protocol, and returns the engine's value
     * response.
     */
    override fun createProtocol(
        prototypeId: String,
        parties: List<ClientPartyValue>,
        arguments: List<ClientValue>,
        authorizationProvider: AuthorizationProvider,
        observers: Map<String, ClientPartyValue>,
    ): ClientValueResponse =
        clientsRequestTimed("application", "createProtocol", "engine") {
            val uri =
                URIBuilder(base.resolve(PROTOCOLS))
                    .build()
            val request = HttpPost(uri)
            request.addHeaders(authorizationProvider)

            // The map calls keep the order of parties and arguments, and mapValues keeps each
            // observer's key while converting only the party value.
            val instantiation =
                ApiProtocolInstantiation(
                    prototypeId = prototypeId,
                    parties = parties.map { ClientApiConverter.fromClientParty(it) },
                    observers = observers.mapValues { ClientApiConverter.fromClientParty(it.value) },
                    arguments = arguments.map { ClientApiConverter.fromClient(it) },
                )
            request.entity = StringEntity(Marshal.asString(instantiation), ContentType.APPLICATION_JSON)

            // The body is read as an ApiValueResponse and then converted, so a reply of another
            // shape fails inside the handler.
            this.client.handle(request) { ClientApiConverter.fromApiResponse(Marshal.unmarshal<ApiValueResponse>(it)) }
        }

    /**
     * Uses PUT. Nothing is returned, so a caller learns of a failure only through what handle or
     * clientsRequestTimed throw.
     */
    override fun changeProtocolAccess(
        protocolId: UUID,
        partyName: String,
        isObserver: Boolean,
        newAccessClaims: Map<String, Set<String>>,
        authorizationProvider: AuthorizationProvider,
    ) {
        clientsRequestTimed("application", "changeProtocolAccess", "engine") {
            // The party name becomes a path segment, and isObserver is sent as the text "true" or
            // "false".
            val uri =
                URIBuilder(base.resolve(changeProtocolAccessURI(protocolId, partyName)))
                    .apply { addParameter("isObserver", isObserver.toString()) }
                    .build()
            val request = HttpPut(uri)
            request.addHeaders(authorizationProvider)
            // The body holds the party's new claims.
            request.entity = StringEntity(Marshal.asString(ApiClaims(newAccessClaims)), ContentType.APPLICATION_JSON)

            // The empty handler discards the body, so the call yields Unit.
            this.client.handle(request) { }
        }
    }

    /**
     * CommandParser decodes the single reply. currentCommands uses the same parser on each
     * streamed item.
     */
    override fun getCommandById(
        id: UUID,
        authorizationProvider: AuthorizationProvider,
    ): ClientCommand =
        clientsRequestTimed("application", "getCommandById", "engine") {
            val uri =
                URIBuilder(base.resolve("$COMMANDS/$id"))
                    .build()
            val request = HttpGet(uri)
            request.addHeaders(authorizationProvider)

            this.client.handle(request, CommandParser)
        }

    /**
     * Passes a null version to SelectActionCall. The versioned overload below passes its version
     * instead, and both are timed under the same "selectAction" label.
     */
    override fun selectAction(
        protocolId: UUID,
        action: String,
        arguments: List<ClientValue>,
        authorizationProvider: AuthorizationProvider,
        caller: String?,
    ): ClientValueResponse =
        clientsRequestTimed("application", "selectAction", "engine") {
            // The trailing () runs the call at once, inside the timed block, so the whole request
            // counts toward its duration.
            SelectActionCall(this, protocolId, action, null, caller, arguments, authorizationProvider)()
        }

    override fun selectAction(
        protocolId: UUID,
        version: Long,
        action: String,
        arguments: List<ClientValue>,
        authorizationProvider: AuthorizationProvider,
        caller: String?,
    ): ClientValueResponse =
        clientsRequestTimed("application", "selectAction", "engine") {
            SelectActionCall(this, protocolId, action, version, caller, arguments, authorizationProvider)()
        }

    /**
     * Uses the same path as getProtocolStateByIdWithMetadata, but without the metadata flag.
     */
    override fun getProtocolStateById(
        protocolId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): ClientProtocolState =
        clientsRequestTimed("application", "getProtocolStateById", "engine") {
            val uri =
                URIBuilder(base.resolve("$PROTOCOLS/$protocolId"))
                    .build()
            val request = HttpGet(uri)
            request.addHeaders(authorizationProvider)

            // A fresh ProtocolStateByIdUnmarshaller is built for each response and applied to the
            // body, and its result goes to fromApiState.
            this.client.handle(request) { ClientApiConverter.fromApiState(ProtocolStateByIdUnmarshaller(Marshal)(it)) }
        }

    override fun getProtocolStateByIdWithMetadata(
        protocolId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): ClientProtocolStateWithMetadata =
        clientsRequestTimed("application", "getProtocolStateByIdWithMetadata", "engine") {
            // The only difference from getProtocolStateById is the query metadata=true.
            val uri =
                URIBuilder(base.resolve("$PROTOCOLS/$protocolId"))
                    .apply { addParameter("metadata", "true") }
                    .build()
            val request = HttpGet(uri)
            request.addHeaders(authorizationProvider)

            this.client.handle(request) {
                val state = ProtocolStateWithMetadataByIdUnmarshaller(Marshal)(it)
                // The unmarshaller's result is cast, so a value of any other type throws
                // ClassCastException inside the handler.
                ClientApiConverter.fromApiStateWithMetadata(state as ApiProtocolStateWithMetadata)
            }
        }

    /**
     * Opens the command event stream. lastEventId, which may be null, is handed to
     * addStreamingHeaders.
     */
    override fun commands(
        lastEventId: Long?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamCommand> =
        clientsRequestTimed("application", "commands", "engine") {
            val request = HttpGet(URIBuilder(base.resolve(COMMANDS_STREAM)).build())
            request.addStreamingHeaders(authorizationProvider, lastEventId)

            // The type argument of unmarshal is inferred from the parameter type of
            // fromApiCommandPackage.
            this.client.stream(request) { ClientApiConverter.fromApiCommandPackage(Marshal.unmarshal(it)) }
        }

    override fun states(
        lastEventId: Long?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamProtocolState> =
        clientsRequestTimed("application", "states", "engine") {
            val request = HttpGet(URIBuilder(base.resolve(STATES_STREAM)).build())
            request.addStreamingHeaders(authorizationProvider, lastEventId)

            // Each item is decoded by ApplicationHttpClientStatesMapper rather than by an inline
            // lambda.
            this.client.stream(request, ApplicationHttpClientStatesMapper)
        }

    override fun notifications(
        lastEventId: Long?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamNotification> =
        clientsRequestTimed("application", "notifications", "engine") {
            val request = HttpGet(URIBuilder(base.resolve(NOTIFICATIONS_STREAM)).build())
            request.addStreamingHeaders(authorizationProvider, lastEventId)

            // NotificationsParser decodes each streamed notification.
            this.client.stream(request, NotificationsParser)
        }

    /**
     * Filters left null are not sent at all, so a call with all three null asks for the unfiltered
     * list.
     */
    override fun currentCommands(
        userId: String?,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientCommand> =
        clientsRequestTimed("application", "currentCommands", "engine") {
            val uri =
                URIBuilder(base.resolve(CURRENT_COMMANDS_STREAM))
                    .apply {
                        // ZonedDateTime.toString gives the ISO-8601 form with offset, followed by
                        // the zone id in brackets when the zone is a region.
                        userId?.let { addParameter("userId", it) }
                        from?.toString()?.let { addParameter("from", it) }
                        until?.toString()?.let { addParameter("until", it) }
                    }.build()
            val request = HttpGet(uri)
            // No lastEventId is passed here, so the stream is selected by the query filters alone.
            request.addStreamingHeaders(authorizationProvider)

            // The same CommandParser as getCommandById, applied to each item.
            this.client.stream(request, CommandParser)
        }

    /**
     * Takes the same optional filters as currentCommands, plus protocol and command ids, which are
     * sent in their UUID string form.
     */
    override fun currentArchivedProtocolStates(
        userId: String?,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        protocolId: UUID?,
        commandId: UUID?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientHistoricalProtocolState> =
        clientsRequestTimed("application", "currentArchivedProtocolStates", "engine") {
            val uri =
                URIBuilder(base.resolve(CURRENT_ARCHIVED_STATES_STREAM))
                    .apply {
                        userId?.let { addParameter("userId", it) }
                        from?.toString()?.let { addParameter("from", it) }
                        until?.toString()?.let { addParameter("until", it) }
                        // The UUIDs are converted to strings only when present, and a null id adds
                        // nothing.
                        protocolId?.let { addParameter("protocolId", it.toString()) }
                        commandId?.let { addParameter("commandId", it.toString()) }
                    }.build()
            val request = HttpGet(uri)
            request.addStreamingHeaders(authorizationProvider)

            // As in commands, the unmarshal target type is inferred from the parameter of
            // fromApiHistoricalState.
            this.client.stream(request) { ClientApiConverter.fromApiHistoricalState(Marshal.unmarshal(it)) }
        }

    /**
     * Shares currentStatesURI with currentProtocolStatesWithMetadata. The two differ only in the
     * metadata flag and in the parser applied to each item.
     */
    override fun currentProtocolStates(
        prototypeId: String?,
        protocolIds: List<UUID>?,
        notCurrentState: String?,
        currentState: String?,
        commandId: String?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientProtocolState> =
        clientsRequestTimed("application", "currentProtocolStates", "engine") {
            // Passing false still sends metadata=false, because currentStatesURI adds that
            // parameter in every case.
            val request = HttpGet(currentStatesURI(false, prototypeId, protocolIds, notCurrentState, currentState, commandId))
            request.addStreamingHeaders(authorizationProvider)

            this.client.stream(request, CurrentProtocolStateParser)
        }

    override fun currentProtocolStatesWithMetadata(
        prototypeId: String?,
        protocolIds: List<UUID>?,
        notCurrentState: String?,
        currentState: String?,
        commandId: String?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientProtocolStateWithMetadata> =
        clientsRequestTimed("application", "currentProtocolStatesWithMetadata", "engine") {
            // Passing true yields metadata=true, and CurrentProtocolStatesWithMetadataParser then
            // reads each item.
            val request = HttpGet(currentStatesURI(true, prototypeId, protocolIds, notCurrentState, currentState, commandId))
            request.addStreamingHeaders(authorizationProvider)

            this.client.stream(request, CurrentProtocolStatesWithMetadataParser)
        }

    override fun prototypes(
        lastEventId: Long?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamPrototype> =
        clientsRequestTimed("application", "prototypes", "engine") {
            val request = HttpGet(URIBuilder(base.resolve(PROTOTYPES_STREAM)).build())
            // lastEventId may be null, as in the other event streams.
            request.addStreamingHeaders(authorizationProvider, lastEventId)

            this.client.stream(request, PrototypesParser)
        }

    /**
     * Timed under the label "streams", not "all", so its measurements appear under that name.
     */
    override fun all(
        lastEventId: Long?,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamPackage> =
        clientsRequestTimed("application", "streams", "engine") {
            val request = HttpGet(URIBuilder(base.resolve(STREAM)).build())
            request.addStreamingHeaders(authorizationProvider, lastEventId)

            // The target type is given explicitly through an anonymous TypeReference for
            // ApiPackageData instead of being inferred, and each decoded package is then
            // converted.
            this.client.stream(request) { marshalled ->
                val apiPackage =
                    Marshal.unmarshal(marshalled, object : TypeReference<ApiPackageData>() {})
                ClientApiConverter.fromApiPackage(apiPackage)
            }
        }

    /**
     * Any exception, such as a refused connection, yields false; only status 200 counts as ready.
     */
    override fun ready(): Boolean =
        runCatching {
            // use closes the response whether or not the status check succeeds, which releases the
            // connection back to the shared client.
            client.execute(HttpGet(base.resolve(HEALTH))).use { res ->
                res.statusLine.statusCode == 200
            }
        }.getOrDefault(false)

    /**
     * After this, calls on this instance reuse a closed client.
     */
    override fun close() {
        // This also closes a client passed in by the caller.
        client.close()
    }

    /**
     * The filters are sent as in AdminHttpClient: ids as one comma-separated value, null filters
     * left out.
     */
    private fun currentStatesURI(
        metadata: Boolean,
        prototypeId: String?,
        protocolIds: List<UUID>?,
        notCurrentState: String?,
        currentState: String?,
        commandId: String?,
    ): URI =
        URIBuilder(base.resolve(CURRENT_STATES_STREAM))
            .apply {
                // Unlike the other filters, this one is added in every case, as "true" or "false".
                addParameter("metadata", metadata.toString())
                prototypeId?.let { addParameter("prototypeId", it) }
                // Two ids give "id1,id2". An empty list gives an empty value, so protocolIds= is
                // still sent, whereas a null list leaves the parameter out.
                protocolIds?.joinToString(",")?.let { addParameter("protocolIds", it) }
                notCurrentState?.let { addParameter("notCurrentState", it) }
                currentState?.let { addParameter("currentState", it) }
                // commandId is a String here, not a UUID as in currentArchivedProtocolStates, so
                // it is sent without conversion.
                commandId?.let { addParameter("commandId", it) }
            }.build()
}
