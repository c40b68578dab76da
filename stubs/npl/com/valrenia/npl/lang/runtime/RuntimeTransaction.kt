// Stands in for the maker's NPL engine: one runtime operation over the kernel, committed as one proposal.
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Anonymize
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CreateProtocol
import com.valrenia.npl.lang.ExecuteTasksCommand
import com.valrenia.npl.lang.ExternalOperation
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.SelectAction
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.platform.storage.CommitResult
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Transaction

/**
 * One operation (create, act, change access, anonymize, run a task) in `tx`. Nothing reaches the
 * kernel before `commit`, which hands it one proposal under the operation's command.
 */
class RuntimeTransaction private constructor(
    private val tx: Transaction,
    private val kernel: Kernel,
    private val agent: MultiAgent,
    config: SessionConfiguration,
) {
    private val session = Session(tx, kernel, agent, config)
    private val runtime = Runtime(session)
    private var command: Command? = null

    companion object {
        fun create(tx: Transaction, kernel: Kernel, agent: MultiAgent, config: SessionConfiguration) = RuntimeTransaction(tx, kernel, agent, config)
    }

    private fun agents(caller: String? = agent.caller) = listOf(Agent(agent.userId, caller))

    private fun existing(id: ProtocolId) = session.getProtocolState(id) ?: throw UnknownProtocolRuntimeErrorException(id)

    fun createProtocol(protoId: ProtoId, parties: List<PartyValue>, observers: Map<String, PartyValue>, args: List<Value>): Value =
        runtime.createProtocol(protoId, parties, observers, args).also { ref ->
            // The creator acts as the first party its claims match.
            val caller = agent.caller ?: existing((ref as ProtocolReferenceValue).id).value.parties().entries.firstOrNull { it.value.matches(agent.claims) }?.key
            command = CreateProtocol(session.now(), agents(caller), protoId)
        }

    fun exerciseAction(protocolId: ProtocolId, protocolVersion: Long?, actionName: String, args: List<Value>): Value {
        val version = existing(protocolId).version
        val result = runtime.exerciseAction(protocolId, protocolVersion, actionName, args, agent)
        command = SelectAction(session.now(), agents(runtime.lastCaller), protocolId, version, actionName, args)
        return result
    }

    /** A party slot or an observer gets `newAccess`; the caller's claims must match a party or an observer. False: no change. */
    fun changeProtocolAccess(claims: Claims, protocolId: ProtocolId, partyName: String, isObserver: Boolean, newAccess: Claims): BooleanValue {
        val state = existing(protocolId)
        val value = state.value
        // The caller acts as the first party or observer its claims match.
        val caller = (value.parties() + value.observers()).entries.firstOrNull { it.value.matches(claims) }?.key ?: throw AccessRuntimeErrorException(value.type.protoId)
        val party = PartyValue(newAccess)
        val slots = value.frame.slots.toMutableMap()
        if (isObserver) {
            if (value.observers()[partyName] == party) return BooleanValue(false)
            slots["observers"] = MapValue((value.observers() + (partyName to party)).mapKeys { TextValue(it.key) })
        } else {
            val old = slots[partyName] as? PartyValue ?: throw InvalidCallerRuntimeErrorException(partyName, value.parties().keys.toList())
            if (old == party) return BooleanValue(false)
            slots[partyName] = party
        }
        session.updateProtocolValue(protocolId, "change access") { it.withSlots(slots) }
        command = ExternalOperation(session.now(), agents(caller), protocolId, state.version, "changeProtocolAccess", listOf(TextValue(partyName), BooleanValue(isObserver), party))
        return BooleanValue(true)
    }

    /**
     * Each map gives values and their replacements, applied through the whole frame; text
     * replacements also apply to the claim values of parties. False: nothing matched.
     */
    fun anonymize(protocolId: ProtocolId, replacements: List<MapValue>): BooleanValue {
        val state = existing(protocolId)
        val map = replacements.flatMap { it.value.entries }.associate { it.key to it.value }
        val texts = map.entries.filter { it.key is TextValue && it.value is TextValue }.associate { (it.key as TextValue).value to (it.value as TextValue).value }
        fun replace(v: Value): Value = map[v] ?: when (v) {
            is ListValue -> ListValue(v.value.map(::replace), v.elementType)
            is SetValue -> SetValue(v.value.map(::replace).toSet(), v.elementType)
            is MapValue -> MapValue(v.value.entries.associate { replace(it.key) to replace(it.value) }, v.keyType, v.valueType)
            is StructValue -> v.copy(slots = v.slots.mapValues { replace(it.value) })
            is PartyValue -> PartyValue(Claims(v.claims.value.mapValues { (_, values) -> values.map { texts[it] ?: it }.toSet() }))
            else -> v
        }
        val slots = state.value.frame.slots.mapValues { (_, v) -> if (v is StateValue || v is StatesValue) v else replace(v) }
        if (slots == state.value.frame.slots) return BooleanValue(false)
        session.updateProtocolValue(protocolId, "anonymize") { it.withSlots(slots) }
        command = Anonymize(session.now(), agents(agent.caller ?: Agent.SYSTEM.caller), protocolId, replacements)
        return BooleanValue(true)
    }

    /** The obligation's deadline passed: drop its task and become its `otherwise` state. */
    fun runTask(task: Task) {
        val state = existing(task.protocolId)
        session.dropTask(task)
        val proto = session.getProto(state.value.type.protoId) as? ProtocolProto
        val obligation = proto?.code?.actions?.get(task.action)
        obligation?.otherwise?.let { session.becomeProtocolState(task.protocolId, StateValue(it)) }
        session.rescheduleObligations(state)
        command = ExecuteTasksCommand(session.now(), agents(obligation?.parties?.firstOrNull()))
    }

    fun commit(): CommitResult {
        val command = command ?: error("Nothing to commit")
        return kernel.commit(tx, session.getProposal(command), command.agents)
    }
}
