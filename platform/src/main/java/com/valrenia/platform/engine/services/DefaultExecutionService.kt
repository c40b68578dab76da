/*
 * Runs protocol operations for callers. Reads, source lookups and historical-state deletion call
 * the kernel directly. Each write opens a new RuntimeTransaction over the caller's storage
 * transaction, the kernel, an agent and the shared session configuration, runs one operation on it
 * and then commits. createProtocol and exerciseAction commit whenever the operation returns and
 * bundle its value with the commit result. changeProtocolAccess and anonymize commit only when the
 * operation reports true, and anonymize and runTask act as MultiAgent.SYSTEM.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.RuntimeTransaction
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.storage.DeleteResult
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.getExistingProtocolState
import com.valrenia.platform.storage.Transaction
import java.time.ZonedDateTime
import java.util.UUID

class DefaultExecutionService(
    private val kernel: Kernel,
    private val sessionConfiguration: SessionConfiguration,
) : ExecutionService {
    override fun getProtocolState(
        tx: Transaction,
        protocolId: ProtocolId,
        claims: Claims?,
        metadata: Boolean,
    ): ProtocolState = kernel.getExistingProtocolState(tx, protocolId, claims)

    override fun getCommand(
        tx: Transaction,
        commandId: CommandId,
        claims: Claims?,
    ): Command? = kernel.getCommand(tx, commandId, claims = claims)

    override fun createProtocol(
        tx: Transaction,
        agent: MultiAgent,
        protoId: ProtoId,
        parties: List<PartyValue>,
        observers: Map<String, PartyValue>,
        args: List<Value>,
    ): CommitResultBundle {
        val runtimeTransaction = RuntimeTransaction.create(tx, kernel, agent, sessionConfiguration)
        val value = runtimeTransaction.createProtocol(protoId, parties, observers, args)
        // The operation's value is taken before commit, and commit's result is returned next to it
        // in one bundle.
        return CommitResultBundle(value, runtimeTransaction.commit())
    }

    override fun exerciseAction(
        tx: Transaction,
        agent: MultiAgent,
        caller: String?,
        protocolId: ProtocolId,
        protocolVersion: Long?,
        actionName: String,
        args: List<Value>,
    ): CommitResultBundle {
        // The agent is copied with its caller replaced by the argument, so a null caller clears
        // any caller the agent held, and the agent passed in keeps its own value.
        val runtimeTransaction = RuntimeTransaction.create(
            tx,
            kernel,
            agent.copy(caller = caller),
            sessionConfiguration,
        )
        val value = runtimeTransaction.exerciseAction(protocolId, protocolVersion, actionName, args)
        return CommitResultBundle(value, runtimeTransaction.commit())
    }

    override fun changeProtocolAccess(
        tx: Transaction,
        agent: MultiAgent,
        protocolId: ProtocolId,
        partyName: String,
        isObserver: Boolean,
        newAccess: Claims,
    ): Boolean {
        val runtimeTransaction = RuntimeTransaction.create(tx, kernel, agent, sessionConfiguration)
        // The claims come from the calling agent itself, while newAccess is the access to grant to
        // the named party or observer.
        val result = runtimeTransaction.changeProtocolAccess(
            agent.claims,
            protocolId,
            partyName,
            isObserver,
            newAccess,
        )
        // The runtime transaction is committed only on success; on false it is left uncommitted
        // and the same flag is returned.
        if (result.value) runtimeTransaction.commit()
        return result.value
    }

    override fun anonymize(
        tx: Transaction,
        protocolId: ProtocolId,
        replacements: List<MapValue>,
    ): Boolean {
        // Runs as the system agent, so the outcome does not depend on any caller's claims.
        val runtimeTransaction = RuntimeTransaction.create(tx, kernel, MultiAgent.SYSTEM, sessionConfiguration)
        val result = runtimeTransaction.anonymize(protocolId, replacements)
        if (result.value) runtimeTransaction.commit()
        return result.value
    }

    override fun anonymizeHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
    ): DeleteResult {
        // Check if the protocol exists
        kernel.getExistingProtocolState(tx, protocolId, null)
        // Either bound may be null and leave that side open; when both are given, from must be
        // strictly earlier, so from 10:00 and until 10:00 throw IllegalArgumentException.
        require(from == null || until == null || from.isBefore(until)) {
            "Time range not valid: $from must be before $until"
        }
        // The bounds go to the kernel as Instants, so zones drop out of the range; a null bound
        // stays null.
        return kernel.deleteHistoricalProtocolStates(
            tx,
            protocolId,
            from?.toInstant(),
            until?.toInstant(),
        )
    }

    override fun getSource(
        tx: Transaction,
        fileId: UUID,
    ): SourceFile? = kernel.getSource(tx, fileId)

    override fun getSourcePathIds(
        tx: Transaction,
        commandId: CommandId,
    ): Map<String, UUID> = kernel.getSourcePathIds(tx, commandId)

    override fun runTask(
        tx: Transaction,
        task: Task,
    ): Boolean =
        if (kernel.hasTask(tx, task.id)) {
            // The task runs as the system agent only when the kernel still holds its id, and
            // commit follows runTask in the same block.
            RuntimeTransaction.create(tx, kernel, MultiAgent.SYSTEM, sessionConfiguration).run {
                runTask(task)
                commit()
            }
            // True is returned only after commit has returned; a missing task runs nothing and
            // yields false.
            true
        } else {
            false
        }
}
