/*
 * Serves the platform's event streams over server-sent events and queries of current commands,
 * archived states and protocol states, passing all work to StreamService. The SseApi endpoints
 * pass the claims from caller(), and the admin routes pass null for the same streams. The live
 * streams pass Last-Event-ID to StreamService unchanged and go through sse or all, which send a
 * comment event first and then tag each package with an id. The current-data queries run inside
 * tm.flux, which gives StreamService the transaction it reads with.
 */
package com.valrenia.platform.engine.application

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.api.SseApi
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiCommandPackageData
import com.valrenia.platform.api.models.ApiHistoricalProtocolState
import com.valrenia.platform.api.models.ApiNotificationPackageData
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.engine.services.StreamService
import com.valrenia.platform.storage.TransactionManager
import java.time.ZonedDateTime
import java.util.UUID
import org.springframework.http.codec.ServerSentEvent
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux

/** The server-sent streams: `/api/streams/...` (SseApi) for the caller's claims, `/admin/streams/...` unfiltered. */
@RestController
class StreamsController(private val streams: StreamService, private val tm: TransactionManager) : SseApi {
    /**
     * Claims are read when the request is handled and passed on, so the stream's filter cannot
     * change while the stream is open.
     */
    override fun streamAll(lastEventID: Long?) = all(lastEventID, caller().claims)

    override fun streamCommands(lastEventID: Long?) = commands(lastEventID, caller().claims)

    override fun streamStates(lastEventID: Long?) = states(lastEventID, caller().claims)

    override fun streamNotifications(lastEventID: Long?) = notifications(lastEventID, caller().claims)

    /**
     * Takes no claims, so every caller gets the same prototype stream, resumed from lastEventID.
     */
    override fun streamPrototypes(lastEventID: Long?): Flux<ServerSentEvent<ApiPrototypePackageData>> = sse(streams.protos(lastEventID)) { it.id }

    /**
     * A null metadata flag counts as false, just like an explicit false.
     */
    override fun getCurrentProtocolStates(metadata: Boolean?, prototypeId: String?, protocolIds: List<UUID>?, notCurrentState: String?, currentState: String?, commandId: String?) =
        currentStates(metadata == true, prototypeId, protocolIds, notCurrentState, currentState, commandId, caller().claims)

    /**
     * Claims are read before tm.flux, outside its lambda, so they come from the request rather
     * than from whenever the flux runs. These events carry no id, so Last-Event-ID plays no part
     * here.
     */
    override fun streamCurrentCommands(userId: String?, from: ZonedDateTime?, until: ZonedDateTime?): Flux<ServerSentEvent<ApiCommand>> {
        val claims = caller().claims
        return tm.flux { streams.getCurrentCommands(it, userId, from, until, claims) }.map { ServerSentEvent.builder(it).build() }
    }

    /**
     * Missing protocolId or commandId filters stay null; present ones are wrapped in their typed
     * ids before the service call.
     */
    override fun streamCurrentArchivedStates(userId: String?, from: ZonedDateTime?, until: ZonedDateTime?, protocolId: UUID?, commandId: UUID?): Flux<ServerSentEvent<ApiHistoricalProtocolState>> {
        val claims = caller().claims
        return tm.flux { streams.getCurrentArchivedStates(it, userId, from, until, protocolId?.let(::ProtocolId), commandId?.let(::CommandId), claims) }.map { ServerSentEvent.builder(it).build() }
    }

    /**
     * A missing Last-Event-ID header binds as null, so lastEventID is null.
     */
    @GetMapping("/admin/streams", produces = ["text/event-stream"])
    fun adminAll(@RequestHeader("Last-Event-ID", required = false) lastEventID: Long?) = all(lastEventID, null)

    @GetMapping("/admin/streams/commands", produces = ["text/event-stream"])
    fun adminCommands(@RequestHeader("Last-Event-ID", required = false) lastEventID: Long?) = commands(lastEventID, null)

    @GetMapping("/admin/streams/states", produces = ["text/event-stream"])
    fun adminStates(@RequestHeader("Last-Event-ID", required = false) lastEventID: Long?) = states(lastEventID, null)

    @GetMapping("/admin/streams/notifications", produces = ["text/event-stream"])
    fun adminNotifications(@RequestHeader("Last-Event-ID", required = false) lastEventID: Long?) = notifications(lastEventID, null)

    /**
     * Spring binds protocolIds from request parameters into UUIDs; a malformed value fails binding
     * before currentStates runs.
     */
    @GetMapping("/admin/streams/current-states", produces = ["text/event-stream"])
    fun adminCurrentStates(
        @RequestParam(required = false) metadata: Boolean?,
        @RequestParam(required = false) prototypeId: String?,
        @RequestParam(required = false) protocolIds: List<UUID>?,
        @RequestParam(required = false) notCurrentState: String?,
        @RequestParam(required = false) currentState: String?,
        @RequestParam(required = false) commandId: String?,
    ) = currentStates(metadata == true, prototypeId, protocolIds, notCurrentState, currentState, commandId, null)

    /**
     * Each package's id becomes its event id, which a client can send back as Last-Event-ID.
     */
    private fun commands(lastEventId: Long?, claims: Claims?): Flux<ServerSentEvent<ApiCommandPackageData>> = sse(streams.commands(lastEventId, claims)) { it.id }

    /**
     * States use the same sse wrapping, keyed by each package's own id.
     */
    private fun states(lastEventId: Long?, claims: Claims?): Flux<ServerSentEvent<ApiProtocolStatePackageData>> = sse(streams.states(lastEventId, claims)) { it.id }

    /**
     * Notifications are wrapped the same way, so a resume works the same across these streams.
     */
    private fun notifications(lastEventId: Long?, claims: Claims?): Flux<ServerSentEvent<ApiNotificationPackageData>> = sse(streams.notifications(lastEventId, claims)) { it.id }

    /** The four streams in one, each package with its sequence as its id; a first comment sends the headers at once, as in [sse]. */
    private fun all(lastEventId: Long?, claims: Claims?): Flux<ServerSentEvent<ApiPackageData>> =
        Flux.concat(Flux.just(ServerSentEvent.builder<ApiPackageData>().comment("stream").build()), streams.all(lastEventId, claims).map { ServerSentEvent.builder(it.value).id(it.sequence.toString()).build() })

    /**
     * Returns bare ApiProtocolState values without event wrapping or ids. A commandId that is not
     * a valid UUID makes UUID.fromString throw IllegalArgumentException inside the flux;
     * prototypeId is parsed with ProtoId.parse before the query.
     */
    private fun currentStates(metadata: Boolean, prototypeId: String?, protocolIds: List<UUID>?, notCurrentState: String?, currentState: String?, commandId: String?, claims: Claims?): Flux<ApiProtocolState> =
        tm.flux { tx ->
            streams.getCurrentProtocolStates(tx, prototypeId?.let(ProtoId::parse), protocolIds?.map(::ProtocolId), notCurrentState, currentState, commandId?.let { CommandId(UUID.fromString(it)) }, metadata, claims)
        }

    /** Each package as an event with its id. A first comment sends the headers at once, as the clients wait for them before the first package. */
    private fun <T : Any, R : T> sse(flux: Flux<R>, id: (R) -> Long): Flux<ServerSentEvent<T>> =
        Flux.concat(Flux.just(ServerSentEvent.builder<T>().comment("stream").build()), flux.map { ServerSentEvent.builder<T>(it).id(id(it).toString()).build() })
}
