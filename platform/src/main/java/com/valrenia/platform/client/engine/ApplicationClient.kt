/*
 * Declares the application-facing engine operations: creating protocols, selecting actions,
 * changing access, reading commands, states and sources, and opening event streams and
 * current-state queries. Every declared method except ready takes an AuthorizationProvider on each
 * call instead of holding one in the client. As an AutoCloseable, an instance is meant to be
 * closed when done.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.client.auth.AuthorizationProvider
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
import java.time.ZonedDateTime
import java.util.UUID
import java.util.stream.Stream

interface ApplicationClient : AutoCloseable {
    fun listSources(
        commandId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): Map<String, UUID>

    fun source(
        fileId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): String

    /**
     * authorizationProvider has no default but follows defaulted arguments, so a caller who skips
     * arguments must pass it by name, e.g. createProtocol("p", parties, authorizationProvider =
     * auth). observers maps a String key to a ClientPartyValue next to the parties list.
     */
    fun createProtocol(
        prototypeId: String,
        parties: List<ClientPartyValue>,
        arguments: List<ClientValue> = emptyList(),
        authorizationProvider: AuthorizationProvider,
        observers: Map<String, ClientPartyValue> = emptyMap(),
    ): ClientValueResponse

    fun changeProtocolAccess(
        protocolId: UUID,
        partyName: String,
        isObserver: Boolean,
        newAccessClaims: Map<String, Set<String>>,
        authorizationProvider: AuthorizationProvider,
    )

    fun getCommandById(
        id: UUID,
        authorizationProvider: AuthorizationProvider,
    ): ClientCommand

    /**
     * Two overloads exist: this one has no version, and the next puts a Long version between
     * protocolId and action. A call with a String second argument resolves here, and one with a
     * Long resolves to the other.
     */
    fun selectAction(
        protocolId: UUID,
        action: String,
        arguments: List<ClientValue> = emptyList(),
        authorizationProvider: AuthorizationProvider,
        caller: String? = null,
    ): ClientValueResponse

    fun selectAction(
        protocolId: UUID,
        version: Long,
        action: String,
        arguments: List<ClientValue> = emptyList(),
        authorizationProvider: AuthorizationProvider,
        caller: String? = null,
    ): ClientValueResponse

    fun getProtocolStateById(
        protocolId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): ClientProtocolState

    /**
     * Takes the same inputs as getProtocolStateById, but the result type is
     * ClientProtocolStateWithMetadata.
     */
    fun getProtocolStateByIdWithMetadata(
        protocolId: UUID,
        authorizationProvider: AuthorizationProvider,
    ): ClientProtocolStateWithMetadata

    /**
     * commands, states, notifications, prototypes and all default lastEventId to null, so leaving
     * it out requires a named authorizationProvider.
     */
    fun commands(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamCommand>

    fun states(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamProtocolState>

    fun notifications(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamNotification>

    /**
     * userId, from and until are all nullable with null defaults, so a call passing only a named
     * authorizationProvider is valid.
     */
    fun currentCommands(
        userId: String? = null,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientCommand>

    fun currentArchivedProtocolStates(
        userId: String? = null,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        protocolId: UUID? = null,
        commandId: UUID? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientHistoricalProtocolState>

    fun currentProtocolStates(
        prototypeId: String? = null,
        protocolIds: List<UUID>? = null,
        notCurrentState: String? = null,
        currentState: String? = null,
        commandId: String? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientProtocolState>

    /**
     * Takes the same five filters as currentProtocolStates and differs only in the element type of
     * the stream.
     */
    fun currentProtocolStatesWithMetadata(
        prototypeId: String? = null,
        protocolIds: List<UUID>? = null,
        notCurrentState: String? = null,
        currentState: String? = null,
        commandId: String? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientProtocolStateWithMetadata>

    fun prototypes(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamPrototype>

    fun all(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Stream<ClientStreamPackage>

    /**
     * The only declared member without an AuthorizationProvider parameter, and it returns a plain
     * Boolean.
     */
    fun ready(): Boolean
}
