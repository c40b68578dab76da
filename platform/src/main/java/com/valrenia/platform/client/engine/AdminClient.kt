/*
 * Declares the administrative engine operations: reading one command or protocol state by id,
 * opening streams of packages, notifications, states and commands, filtering current protocol
 * states, anonymizing a protocol and clearing the engine cache. AdminHttpClient in this package
 * implements it over HTTP. As an AutoCloseable, an instance is meant to be closed once the caller
 * is done with it.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.engine.values.ClientCommand
import com.valrenia.platform.engine.values.ClientDeleteResult
import com.valrenia.platform.engine.values.ClientProtocolState
import com.valrenia.platform.engine.values.ClientStreamCommand
import com.valrenia.platform.engine.values.ClientStreamNotification
import com.valrenia.platform.engine.values.ClientStreamPackage
import com.valrenia.platform.engine.values.ClientStreamProtocolState
import com.valrenia.platform.engine.values.ClientValue
import java.time.ZonedDateTime
import java.util.UUID
import java.util.stream.Stream

interface AdminClient : AutoCloseable {
    fun getCommand(commandId: UUID): ClientCommand

    fun getProtocolState(protocolId: UUID): ClientProtocolState

    /**
     * All four methods taking lastEventId default it to null, and AdminHttpClient passes it on to
     * its streaming headers.
     */
    fun all(lastEventId: Long? = null): Stream<ClientStreamPackage>

    fun notifications(lastEventId: Long? = null): Stream<ClientStreamNotification>

    fun states(lastEventId: Long? = null): Stream<ClientStreamProtocolState>

    fun commands(lastEventId: Long? = null): Stream<ClientStreamCommand>

    fun getCurrentProtocolStates(
        prototypeId: String? = null,
        protocolIds: List<UUID>? = null,
        notCurrentState: String? = null,
        currentState: String? = null,
        commandId: String? = null,
    ): Stream<ClientProtocolState>

    fun anonymize(
        protocolId: UUID,
        replacements: List<ClientValue>,
    )

    fun anonymizeHistoricalProtocolStates(
        protocolId: UUID,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        dryRun: Boolean = false,
    ): ClientDeleteResult

    fun clearEngineCache()
}
