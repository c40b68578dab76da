/*
 * Carries what a command produced: the protocol states it touched, outgoing notifications and
 * messages, tasks to add or cancel, and the state versions it was built against. The versions map
 * serves two readers: getCurrentOrCommitStateVersion falls back to it when a state is not among
 * the proposal's own states, and checkValidity compares it with the stored versions.
 */
package com.valrenia.platform.storage

import arrow.core.zip
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.runtime.ConcurrentModificationRuntimeErrorException
import java.time.Instant
import java.util.UUID

data class Proposal(
    val command: Command,
    val time: Instant,
    val states: Collection<ProtocolState>,
    val notifications: List<Notification>,
    val messages: List<Message>,
    val amqpMessages: List<Notification>,
    val newTasks: Collection<Task>,
    val cancelledTasks: Set<UUID>,
    val validGivenStateVersions: Map<ProtocolId, Long>,
) {
    /**
     * Uses the command's creation time as the proposal time and leaves every other collection
     * empty, so checkValidity has no versions to compare.
     */
    constructor(
        command: Command,
        states: Collection<ProtocolState>,
    ) : this(
        command,
        command.created,
        states,
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        emptySet(),
        emptyMap(),
    )

    // Prefers the version of a state carried by this proposal, otherwise the version it was based on.
    fun getCurrentOrCommitStateVersion(protocolId: ProtocolId): Long =
        (states.singleOrNull { it.id == protocolId }?.version ?: validGivenStateVersions[protocolId]) ?: error("Missing state version")

    // Fails if any state was modified since the proposal was built.
    fun checkValidity(actualStateVersions: Map<ProtocolId, Long>) {
        // Arrow's zip keeps only ids present in both maps, so ids missing from actualStateVersions
        // are never checked; expected {A:3, B:5} against actual {A:4} throws for A and ignores B.
        validGivenStateVersions.zip(actualStateVersions).forEach { (stateId, versions) ->
            val (expectedVersion, actualVersion) = versions
            if (expectedVersion != actualVersion) throw ConcurrentModificationRuntimeErrorException.Protocol(stateId)
        }
    }
}
