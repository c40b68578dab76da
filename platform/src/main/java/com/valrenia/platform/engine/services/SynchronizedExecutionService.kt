/*
 * Forwards every ExecutionService call unchanged to a delegate, and each method holds this
 * instance's monitor while it runs. By default the delegate is an ApiEnforcingExecutionService
 * wrapping a DefaultExecutionService, both built from the same kernel and session configuration.
 * The party rule store goes only to that default chain, so it plays no part when a custom delegate
 * is passed. The lock is the wrapper object itself, so calls on two separate instances do not wait
 * for each other.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.PartyAssignmentRulesStorage
import com.valrenia.platform.storage.Transaction
import java.time.ZonedDateTime
import java.util.UUID

/**
 * Execution service that synchronizes all of its execution methods, so that only one call at a time
 * reaches the delegate.
 */
open class SynchronizedExecutionService(
    kernel: Kernel,
    sessionConfiguration: SessionConfiguration,
    private val partyRuleStore: PartyAssignmentRulesStorage,
    protected open val delegate: ExecutionService = ApiEnforcingExecutionService(
        kernel,
        DefaultExecutionService(kernel, sessionConfiguration),
        partyRuleStore,
    ),
) : ExecutionService {

    /**
     * The nullable claims are handed on exactly as given, and the delegate decides what a missing
     * value means.
     */
    @Synchronized
    override fun getCommand(
        tx: Transaction,
        commandId: CommandId,
        claims: Claims?,
    ) = delegate.getCommand(tx, commandId, claims)

    /**
     * Read-only lookups share the lock with state-changing calls, so a read waits until any
     * running action or task on this instance finishes.
     */
    @Synchronized
    override fun getSource(
        tx: Transaction,
        fileId: UUID,
    ): SourceFile? = delegate.getSource(tx, fileId)

    @Synchronized
    override fun getSourcePathIds(
        tx: Transaction,
        commandId: CommandId,
    ) = delegate.getSourcePathIds(tx, commandId)

    /**
     * The metadata flag and the nullable claims are both passed through untouched.
     */
    @Synchronized
    override fun getProtocolState(
        tx: Transaction,
        protocolId: ProtocolId,
        claims: Claims?,
        metadata: Boolean,
    ) = delegate.getProtocolState(tx, protocolId, claims, metadata)

    /**
     * Creation holds the lock for the whole delegate call, including any work the enforcing layer
     * does before the default service runs.
     */
    @Synchronized
    override fun createProtocol(
        tx: Transaction,
        agent: MultiAgent,
        protoId: ProtoId,
        parties: List<PartyValue>,
        observers: Map<String, PartyValue>,
        args: List<Value>,
    ) = delegate.createProtocol(tx, agent, protoId, parties, observers, args)

    /**
     * A null caller or protocolVersion reaches the delegate as null; nothing is defaulted here.
     */
    @Synchronized
    override fun exerciseAction(
        tx: Transaction,
        agent: MultiAgent,
        caller: String?,
        protocolId: ProtocolId,
        protocolVersion: Long?,
        actionName: String,
        args: List<Value>,
    ) = delegate.exerciseAction(tx, agent, caller, protocolId, protocolVersion, actionName, args)

    @Synchronized
    override fun changeProtocolAccess(
        tx: Transaction,
        agent: MultiAgent,
        protocolId: ProtocolId,
        partyName: String,
        isObserver: Boolean,
        newAccess: Claims,
    ) = delegate.changeProtocolAccess(tx, agent, protocolId, partyName, isObserver, newAccess)

    /**
     * Anonymization is serialized with every other call on this instance, so it cannot interleave
     * with an action on the same protocol through this wrapper.
     */
    @Synchronized
    override fun anonymize(
        tx: Transaction,
        protocolId: ProtocolId,
        replacements: List<MapValue>,
    ) = delegate.anonymize(tx, protocolId, replacements)

    @Synchronized
    override fun anonymizeHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
    ) = delegate.anonymizeHistoricalProtocolStates(tx, protocolId, from, until)

    /**
     * TaskScheduler's default instance sends task runs here, and they contend only with other
     * calls on that same instance.
     */
    @Synchronized
    override fun runTask(
        tx: Transaction,
        task: Task,
    ) = delegate.runTask(tx, task)
}
