/*
 * Declares two kinds of method: endless per-kind package streams that take an optional
 * lastEventId, and queries for current protocol states, commands and archived states that run on a
 * Transaction the caller supplies. Every method except protos takes nullable Claims.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiCommandPackageData
import com.valrenia.platform.api.models.ApiHistoricalProtocolState
import com.valrenia.platform.api.models.ApiNotificationPackageData
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.storage.Transaction
import reactor.core.publisher.Flux
import java.time.ZonedDateTime

interface StreamService {
    fun protos(lastEventId: Long? = null): Flux<ApiPrototypePackageData>

    /**
     * claims follows a defaulted parameter and has no default itself, so a caller that omits
     * lastEventId must pass claims by name.
     */
    fun commands(
        lastEventId: Long? = null,
        claims: Claims?,
    ): Flux<ApiCommandPackageData>

    fun notifications(
        lastEventId: Long? = null,
        claims: Claims?,
    ): Flux<ApiNotificationPackageData>

    fun states(
        lastEventId: Long? = null,
        claims: Claims?,
    ): Flux<ApiProtocolStatePackageData>

    /** Commands, notifications, states and prototypes in one stream, each package with its sequence. */
    fun all(
        lastEventId: Long? = null,
        claims: Claims?,
    ): Flux<Sequenced<ApiPackageData>>

    /**
     * Every filter is optional, but metadata and claims have no default and must always be given.
     */
    fun getCurrentProtocolStates(
        tx: Transaction,
        protoId: ProtoId? = null,
        protocolIds: List<ProtocolId>? = null,
        notCurrentState: String? = null,
        currentState: String? = null,
        commandId: CommandId? = null,
        metadata: Boolean,
        claims: Claims?,
    ): Flux<ApiProtocolState>

    /**
     * from and until are ZonedDateTime, so each bound keeps its own zone.
     */
    fun getCurrentCommands(
        tx: Transaction,
        userId: String? = null,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        claims: Claims?,
    ): Flux<ApiCommand>

    /**
     * Uses the same user and time filters as getCurrentCommands and adds protocolId and commandId.
     */
    fun getCurrentArchivedStates(
        tx: Transaction,
        userId: String? = null,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        protocolId: ProtocolId? = null,
        commandId: CommandId? = null,
        claims: Claims?,
    ): Flux<ApiHistoricalProtocolState>
}
