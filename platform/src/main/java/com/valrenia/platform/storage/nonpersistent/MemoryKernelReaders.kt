/*
 * Answers read queries over in-memory command, notification and protocol-state stores. It passes
 * the claims through to the state store and applies visibility checks to commands and
 * notifications itself. Command reads fetch candidates from MemoryCommands and keep each one for
 * which isVisible holds. Notification reads keep entries whose protocol id and version match a
 * historical state visible under the claims. Every one of those checks ends in
 * getHistoricalStatesBy, so the state store's claims filtering decides visibility for all record
 * kinds, while state reads build a MemoryStates.FilterParams and leave filtering, paging and
 * sorting to the store.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.HistoricalProtocolState
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.SelectAction
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.KernelReaders
import com.valrenia.platform.storage.ProtocolMetadataFilter
import com.valrenia.platform.storage.SortPreference
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryCommands
import com.valrenia.platform.storage.nonpersistent.stores.MemoryNotifications
import com.valrenia.platform.storage.nonpersistent.stores.MemoryStates
import java.time.Instant
import java.time.ZonedDateTime
import java.util.stream.Stream

/**
 * In-memory KernelReaders implementation. Commands and notifications are only returned when they
 * relate to a historical protocol state that is visible for the given claims; null claims skip the
 * check for commands, so a command that touched no state (a deployment) is seen too.
 */
class MemoryKernelReaders(
    private val commands: MemoryCommands,
    private val states: MemoryStates,
    private val notifications: MemoryNotifications,
) : KernelReaders {
    override fun getCommand(
        tx: Transaction,
        commandId: CommandId,
        claims: Claims?,
    ): Command? {
        // A missing id and a command hidden by the claims both give null, because the safe call
        // yields null and only an explicit true passes the check.
        val command = commands.selectById(tx, commandId)
        return if (command?.let {
                isVisible(tx, it, claims)
            } == true
        ) {
            command
        } else {
            null
        }
    }

    /**
     * The filter runs lazily per element as the stream is consumed, and each element may cost up
     * to two historical-state scans.
     */
    override fun getCommandsBy(
        tx: Transaction,
        userId: String?,
        fromIncluding: Instant?,
        untilIncluding: Instant?,
        claims: Claims?,
    ): Stream<Command> =
        commands
            .selectBy(tx, userId, fromIncluding, untilIncluding)
            .filter { isVisible(tx, it, claims) }

    /**
     * Requested sequences whose commands are not visible are dropped, so the list can be shorter
     * than sequences.
     */
    override fun getCommandsBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims?,
    ): List<Sequenced<Command>> =
        commands
            .selectBySequences(tx, sequences)
            .filter { isVisible(tx, it.value, claims) }

    override fun getCommandsFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims?,
    ): Stream<Sequenced<Command>> =
        commands
            .selectFromSequence(tx, sequence)
            .filter { isVisible(tx, it.value, claims) }

    override fun getNotificationsBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims?,
    ): List<Sequenced<Notification>> =
        notifications
            .selectBySequences(tx, sequences)
            .filter {
                // A notification is kept only if a visible historical state has the same protocol
                // id and exactly the version stored with it; for example, a notification recorded
                // at version 4 is hidden when only versions 1 to 3 are visible.
                hasRelatedHistoricalProtocolState(tx, it.value.notification.protocolId, it.value.protocolVersion, claims)
            }.map {
                // The stored version is dropped here, and callers receive just the sequence and
                // the notification.
                Sequenced(it.sequence, it.value.notification)
            }

    override fun getNotificationsFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims?,
    ): Stream<Sequenced<Notification>> =
        notifications
            .selectFromSequence(tx, sequence)
            .filter {
                hasRelatedHistoricalProtocolState(tx, it.value.notification.protocolId, it.value.protocolVersion, claims)
            }.map {
                Sequenced(it.sequence, it.value.notification)
            }

    /**
     * No offset, limit or sort preference is passed, and the claims go to the store unchecked, so
     * null claims reach it as null.
     */
    override fun getStatesBy(
        tx: Transaction,
        protoId: ProtoId?,
        protocolIds: List<ProtocolId>?,
        notCurrentState: String?,
        currentState: String?,
        commandId: CommandId?,
        metadata: Boolean,
        claims: Claims?,
    ): Stream<ProtocolState> =
        states.selectCurrentStateBy(
            tx,
            MemoryStates.FilterParams(
                protoId = protoId,
                protocolIds =
                    protocolIds,
                notCurrentState = notCurrentState,
                states =
                    currentState?.let {
                        // A given state becomes a one-element set, while null stays null.
                        setOf(it)
                    },
                commandId = commandId,
                claims = claims,
            ),
        )

    /**
     * Unlike getStatesBy, claims are required here, and the metadata filter supplies the state set
     * and the creation and modification bounds.
     */
    override fun getStatesByProtoId(
        tx: Transaction,
        protoId: ProtoId,
        offset: Int,
        limit: Int,
        claims: Claims,
        sortPreference: SortPreference?,
        filter: ProtocolMetadataFilter,
    ): Stream<ProtocolState> =
        states.selectCurrentStateBy(
            tx = tx,
            filterParams =
                MemoryStates.FilterParams(
                    protoId = protoId,
                    states = filter.states,
                    claims = claims,
                    modifiedAfter = filter.modifiedAfter,
                    modifiedBefore = filter.modifiedBefore,
                    createdAfter = filter.createdAfter,
                    createdBefore = filter.createdBefore,
                ),
            offset = offset,
            limit = limit,
            sortPreference = sortPreference,
        )

    /**
     * Builds the same FilterParams as getStatesByProtoId without paging or sorting, so changing
     * one filter without the other makes counts disagree with page contents.
     */
    override fun getStatesCountByProtoId(
        tx: Transaction,
        protoId: ProtoId,
        claims: Claims,
        filter: ProtocolMetadataFilter,
    ): Long =
        states.selectCurrentStateCountBy(
            tx = tx,
            filterParams =
                MemoryStates.FilterParams(
                    protoId = protoId,
                    states = filter.states,
                    claims = claims,
                    modifiedAfter = filter.modifiedAfter,
                    modifiedBefore = filter.modifiedBefore,
                    createdAfter = filter.createdAfter,
                    createdBefore = filter.createdBefore,
                ),
        )

    /**
     * The historical-state reads delegate directly and leave claims filtering to MemoryStates.
     */
    override fun getHistoricalStatesBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims?,
    ): List<Sequenced<HistoricalProtocolState>> = states.selectBySequences(tx, sequences, claims)

    override fun getHistoricalStatesFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims?,
    ): Stream<Sequenced<HistoricalProtocolState>> = states.selectFromSequence(tx, sequence, claims)

    /**
     * The store takes claims before the time bounds, unlike this signature.
     */
    override fun getHistoricalStatesBy(
        tx: Transaction,
        userId: String?,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        protocolId: ProtocolId?,
        commandId: CommandId?,
        claims: Claims?,
    ): Stream<HistoricalProtocolState> = states.selectBy(tx, userId, claims, from, until, protocolId, commandId)

    /**
     * Null claims short-circuit to visible without any lookup; otherwise a command is visible if
     * it acted on a visible state version or is recorded on a visible state.
     */
    private fun isVisible(
        tx: Transaction,
        c: Command,
        claims: Claims?,
    ) = claims == null || commandTriggeredOnAState(tx, c, claims) || stateTouchedByCommand(tx, c, claims)

    private fun commandTriggeredOnAState(
        tx: Transaction,
        c: Command,
        claims: Claims?,
    ): Boolean =
        when (c) {
            is SelectAction -> {
                // Only a SelectAction is matched by protocol and version here; for example, an
                // action on protocol P at version 3 passes when a visible historical state of P
                // has version 3, and otherwise visibility falls to stateTouchedByCommand.
                val protocolId = c.protocolId
                getHistoricalStatesBy(tx, null, null, null, protocolId, null, claims)
                    .filter {
                        it.state.version == c.protocolVersion
                    }.findAny()
                    .isPresent
            }

            else -> {
                false
            }
        }

    /**
     * True when any historical state visible under the claims matches this command's id through
     * the commandId filter.
     */
    private fun stateTouchedByCommand(
        tx: Transaction,
        c: Command,
        claims: Claims?,
    ): Boolean = getHistoricalStatesBy(tx, null, null, null, null, c.id, claims).findAny().isPresent

    /**
     * anyMatch stops at the first state with the wanted version, so the scan ends early when a
     * match exists.
     */
    private fun hasRelatedHistoricalProtocolState(
        tx: Transaction,
        protocolId: ProtocolId,
        version: Long,
        claims: Claims?,
    ) = getHistoricalStatesBy(tx, null, null, null, protocolId, null, claims)
        .anyMatch { it.state.version == version }
}
