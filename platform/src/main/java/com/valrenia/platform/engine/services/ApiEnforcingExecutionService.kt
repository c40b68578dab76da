/*
 * Wraps another ExecutionService so that only protocol types and actions carrying @api can be
 * created or exercised through it, while every other call goes straight to the wrapped service.
 * createProtocol first checks the prototype's annotation. It then loads party assignment rules for
 * the prototype and rebuilds the party list before delegating. exerciseAction reads the protocol's
 * stored state to find its prototype, checks the named action, and only then delegates. Each check
 * throws before delegation, so a rejected call never reaches the wrapped service, and all reads
 * share the caller's Transaction.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.hasApiAnnotation
import com.valrenia.npl.lang.runtime.AccessRuntimeErrorException
import com.valrenia.npl.lang.runtime.UndefinedActionRuntimeErrorException
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeNameUtils
import com.valrenia.npl.party.assignment.models.UntaggedPrototypeId
import com.valrenia.npl.party.assignment.processor.PartyAssignmentRuleProcessor
import com.valrenia.platform.storage.DeleteResult
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.PartyAssignmentRulesStorage
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.getExistingProto
import com.valrenia.platform.storage.getExistingProtocolState
import java.time.ZonedDateTime
import java.util.UUID

/**
 * API-enforcing decorator for [ExecutionService].
 * [createProtocol] and [exerciseAction] are restricted to protocol types and actions marked with @api;
 * all other operations are delegated unchanged.
 */
class ApiEnforcingExecutionService(
    private val kernel: Kernel,
    private val executionService: ExecutionService,
    private val partyRuleStore: PartyAssignmentRulesStorage,
) : ExecutionService {
    override fun anonymize(
        tx: Transaction,
        protocolId: ProtocolId,
        replacements: List<MapValue>,
    ): Boolean = executionService.anonymize(tx, protocolId, replacements)

    override fun anonymizeHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
    ): DeleteResult = executionService.anonymizeHistoricalProtocolStates(tx, protocolId, from, until)

    override fun changeProtocolAccess(
        tx: Transaction,
        agent: MultiAgent,
        protocolId: ProtocolId,
        partyName: String,
        isObserver: Boolean,
        newAccess: Claims,
    ): Boolean = executionService.changeProtocolAccess(tx, agent, protocolId, partyName, isObserver, newAccess)

    override fun runTask(
        tx: Transaction,
        task: Task,
    ): Boolean = executionService.runTask(tx, task)

    private fun checkProtocolAccess(
        tx: Transaction,
        protoId: ProtoId,
    ) {
        val protoToCheck: ProtocolProto = kernel.getExistingProto(tx, protoId)
        if (!protoToCheck.actualType.hasApiAnnotation()) {
            throw AccessRuntimeErrorException(protoId)
        }
    }

    private fun checkActionAccess(
        tx: Transaction,
        protocolId: ProtocolId,
        actionName: String,
    ) {
        // The prototype comes from the protocol's stored state, so the check follows the
        // instance's recorded type rather than anything the caller supplies.
        val protocolState = kernel.getExistingProtocolState(tx, protocolId, null)
        val proto = protocolState.value.type.protoId
        val protoToCheck: ProtocolProto = kernel.getExistingProto(tx, proto)
        // With singleOrNull, both no action by that name and more than one action by that name
        // give null. Either case raises UndefinedActionRuntimeErrorException naming the action and
        // prototype.
        val action = protoToCheck.actualType.actions.singleOrNull { it.name == actionName } ?: throw UndefinedActionRuntimeErrorException(actionName, proto)
        if (!action.hasApiAnnotation()) {
            // The error id is built by joining the prototype name and action name with
            // buildTypeName and parsing the result as a ProtoId, so the error names the action as
            // a qualified type.
            throw AccessRuntimeErrorException(ProtoId.parse(TypeNameUtils.buildTypeName(proto.toString(), actionName)))
        }
    }

    override fun getProtocolState(
        tx: Transaction,
        protocolId: ProtocolId,
        claims: Claims?,
        metadata: Boolean,
    ): ProtocolState = executionService.getProtocolState(tx, protocolId, claims, metadata)

    override fun getCommand(
        tx: Transaction,
        commandId: CommandId,
        claims: Claims?,
    ) = executionService.getCommand(tx, commandId, claims)

    override fun getSourcePathIds(
        tx: Transaction,
        commandId: CommandId,
    ) = executionService.getSourcePathIds(tx, commandId)

    override fun getSource(
        tx: Transaction,
        fileId: UUID,
    ) = executionService.getSource(tx, fileId)

    override fun createProtocol(
        tx: Transaction,
        agent: MultiAgent,
        protoId: ProtoId,
        parties: List<PartyValue>,
        observers: Map<String, PartyValue>,
        args: List<Value>,
    ): CommitResultBundle {
        checkProtocolAccess(tx, protoId)
        // The prototype is read again here, after checkProtocolAccess already loaded it; a null
        // result throws IllegalStateException.
        val proto: ProtocolProto = kernel.getProto(tx, protoId) ?: throw IllegalStateException("Proto not found for protocol $protoId")
        // Rule lookup uses the untagged form of the prototype id's string, not the id exactly as
        // given.
        val partyRules = partyRuleStore.selectPartyAssignmentRulesById(tx, UntaggedPrototypeId(TaggerUtils.untagged(protoId.toString())))

        // The caller's parties are combined with the stored rules, the agent's claims as owner
        // claims, and the prototype's declared party names. Only the values of the resulting map
        // are kept, so its keys are dropped and the list order follows the map's iteration order.
        val effectiveParties =
            PartyAssignmentRuleProcessor().constructParties(
                ruleSet = partyRules,
                parties = parties,
                ownerClaims = agent.claims,
                declaredPartyNames = proto.actualType.parties.toSet(),
            ).values.toList()

        // Only the parties are replaced; the agent, observers and args reach the wrapped service
        // exactly as received.
        return executionService.createProtocol(
            tx = tx,
            agent = agent,
            protoId = protoId,
            parties = effectiveParties,
            observers = observers,
            args = args,
        )
    }

    /**
     * checkActionAccess returns Unit, so the let block runs the delegated call only when no
     * exception was thrown. The check reads the current state without regard to protocolVersion,
     * which is passed on unchanged.
     */
    override fun exerciseAction(
        tx: Transaction,
        agent: MultiAgent,
        caller: String?,
        protocolId: ProtocolId,
        protocolVersion: Long?,
        actionName: String,
        args: List<Value>,
    ): CommitResultBundle = checkActionAccess(tx, protocolId, actionName)
        .let {
            executionService.exerciseAction(tx, agent, caller, protocolId, protocolVersion, actionName, args)
        }
}
