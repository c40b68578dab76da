package com.valrenia.platform.storage

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.HistoricalProtocolState
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Sequenced
import java.time.Instant
import java.time.ZonedDateTime
import java.util.stream.Stream

/**
 * Provides read access for extracting records from a runtime archive.
 */
interface KernelReaders {
    /**
     * Gets a command from an instance of the runtime archive.
     *
     * @param tx the connected database session
     * @param commandId the unique ID of the command to retrieve.
     * @param claims claims used for command access
     * @return a [Command] if the command exists; `null` otherwise.
     */
    fun getCommand(
        tx: Transaction,
        commandId: CommandId,
        claims: Claims?,
    ): Command?

    /**
     * Gets multiple commands from an instance of the runtime archive. The parameters for filtering are optional and are ignored if `null`.
     *
     * @param tx the connected database session
     * @param claims claims used for command access
     * @return a [Stream] of matching commands
     */
    fun getCommandsBy(
        tx: Transaction,
        userId: String? = null,
        fromIncluding: Instant? = null,
        untilIncluding: Instant? = null,
        claims: Claims?,
    ): Stream<Command>

    /**
     * Gets commands in creation sequences in an archive. Missing sequences are ignored.
     */
    fun getCommandsBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims?,
    ): List<Sequenced<Command>>

    /**
     * Gets commands from a creation sequence in an archive. The first element has the sequence is NOT included.
     */
    fun getCommandsFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims?,
    ): Stream<Sequenced<Command>>

    /**
     * Gets notifications in creation sequences in an archive. Missing sequences are ignored.
     */
    fun getNotificationsBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims?,
    ): List<Sequenced<Notification>>

    /**
     * Gets notifications from a creation sequence in an archive. The first element has the sequence is NOT included.
     */
    fun getNotificationsFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims?,
    ): Stream<Sequenced<Notification>>

    /**
     * Gets states from all protocols created from a given proto.
     *
     * @param tx the connected database session
     * @param protoId the optional unique ID of the source proto. If `null`, all protocol states are returned.
     * @param protocolIds a list of optional unique proto Ids (same format as in external references Protocol.protoId.protocolId)
     * @param notCurrentState optional current state to exclude from supplied result [Stream]
     * @param currentState optional current state to include in supplied result [Stream]
     * @param commandId optional command id to fetch the by version specific protocol states
     * @param metadata optional boolean flag to indicate if the query is for the internal metadata
     * @param claims claims used for protocol state access
     * @return a [Stream] of [ProtocolState] from protocols created from the given proto. If not proto Id is supplied, a stream of all protocol states.
     */
    fun getStatesBy(
        tx: Transaction,
        protoId: ProtoId? = null,
        protocolIds: List<ProtocolId>? = null,
        notCurrentState: String? = null,
        currentState: String? = null,
        commandId: CommandId? = null,
        metadata: Boolean = false,
        claims: Claims? = null,
    ): Stream<ProtocolState>

    /**
     * Paged variant. Offset and limit select a window of the matching states, and sortPreference,
     * when given, sets their order. Unlike getStatesBy, claims are required here. Use the same
     * filter as getStatesCountByProtoId so the pages and the total describe the same set.
     */
    fun getStatesByProtoId(
        tx: Transaction,
        protoId: ProtoId,
        offset: Int,
        limit: Int,
        claims: Claims,
        sortPreference: SortPreference?,
        filter: ProtocolMetadataFilter = ProtocolMetadataFilter(),
    ): Stream<ProtocolState>

    /**
     * Total matching states for the same protoId, claims and filter as getStatesByProtoId. It lets
     * callers size their pages. For example, 95 matches with a limit of 20 gives 5 pages, the last
     * holding 15. A different filter or claims here makes the total disagree with the pages.
     */
    fun getStatesCountByProtoId(
        tx: Transaction,
        protoId: ProtoId,
        claims: Claims,
        filter: ProtocolMetadataFilter = ProtocolMetadataFilter(),
    ): Long

    /**
     * Gets Protocol States from an instance of the runtime archive. This will return states that have been deleted from the runtime archive.
     *
     * @param tx the connected database session
     * @param userId user id for entries in the historical protocol states table
     * @param from start time for entries in the historical protocol states table
     * @param until end time entries in the historical protocol states table
     * @param protocolId Id for entries in the historical protocol states table (same format as in external references Protocol.protoId.protocolId)
     * @param commandId command id when archived resource was introduced into the runtime
     * @param claims claims used for Protocol access
     * @return a [Stream] of [HistoricalProtocolState]
     */
    fun getHistoricalStatesBy(
        tx: Transaction,
        userId: String? = null,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        protocolId: ProtocolId? = null,
        commandId: CommandId? = null,
        claims: Claims?,
    ): Stream<HistoricalProtocolState>

    /**
     * Gets Historical Protocol States from the creation sequence in an archive. The first element has the sequence is NOT included.
     */
    fun getHistoricalStatesFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims?,
    ): Stream<Sequenced<HistoricalProtocolState>>

    /**
     * Gets Historical Protocol States in creation sequences in an archive. Missing sequences are ignored.
     */
    fun getHistoricalStatesBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims?,
    ): List<Sequenced<HistoricalProtocolState>>
}
