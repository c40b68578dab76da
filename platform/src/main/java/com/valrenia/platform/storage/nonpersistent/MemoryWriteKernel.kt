/*
 * Applies a proposal to the in-memory stores within the given transaction and reports what was
 * committed. The command is recorded first, and then the current versions of the states the
 * proposal depends on are checked. After that, states, tasks, notifications, messages and AMQP
 * outbox entries are written in that order. A failed state upsert or task delete ends the call
 * with a concurrent-modification error.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.amqp.AmqpMessage
import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.NotificationId
import com.valrenia.npl.lang.runtime.ConcurrentModificationRuntimeErrorException
import com.valrenia.platform.json.mapper.AmqpMessageSerializer
import com.valrenia.platform.storage.CommitResult
import com.valrenia.platform.storage.Proposal
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.VersionedProtocolState
import com.valrenia.platform.storage.WriteKernel
import com.valrenia.platform.storage.nonpersistent.stores.MemoryStores
import java.util.UUID

internal class MemoryWriteKernel(
    private val stores: MemoryStores,
) : WriteKernel {
    override fun commit(
        tx: Transaction,
        proposal: Proposal,
        agents: List<Agent>,
    ): CommitResult {
        this.stores.commands.insert(tx, proposal.command)

        // Only the states named in validGivenStateVersions are read, mapped from protocol id to
        // current version for checkValidity.
        val currentStates =
            this.stores.states.selectCurrentStatesByKeys(tx, proposal.validGivenStateVersions.keys)
                .associate { currentProtocolState -> currentProtocolState.id to currentProtocolState.version }

        proposal.checkValidity(currentStates)

        proposal.states.forEach { protocolState ->
            val success = this.stores.states.upsert(tx, protocolState, proposal.command.id)
            if (!success) {
                throw ConcurrentModificationRuntimeErrorException.Protocol(protocolState.id)
            }
        }

        proposal.newTasks.forEach { task ->
            this.stores.tasks.upsert(tx, task)
        }

        proposal.cancelledTasks.forEach { task ->
            val deleted = this.stores.tasks.delete(tx, task)
            if (!deleted) {
                throw ConcurrentModificationRuntimeErrorException.Task(task)
            }
        }

        // Each notification is stored with the version that getCurrentOrCommitStateVersion gives
        // for its protocol, plus the command id.
        proposal.notifications.forEach { notification ->
            this.stores.notifications.insert(
                tx,
                notification,
                proposal.getCurrentOrCommitStateVersion(notification.protocolId),
                proposal.command.id,
            )
        }

        proposal.messages.forEach { notifyCommand ->
            this.stores.messages.insert(tx, notifyCommand)
        }

        // Each AMQP notification waits in the outbox, as the JSON to publish, under a new id.
        proposal.amqpMessages.forEach { notification ->
            this.stores.amqpMessages.insert(tx, AmqpMessage(NotificationId(UUID.randomUUID()), AmqpMessageSerializer(notification)))
        }

        // For example, proposal states A at version 3 and B at version 1 yield the set {(A, 3),
        // (B, 1)}; equal pairs collapse into one.
        val committedStates =
            proposal.states
                .map { VersionedProtocolState(it.id, it.version) }
                .toSet()

        return CommitResult(proposal.command.id, committedStates)
    }
}
