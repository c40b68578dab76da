// Stands in for the maker's NPL engine: creates protocols, runs actions and reads states for a migration run.
package com.valrenia.npl.migration.engine

import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.RuntimeTransaction
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Transaction
import java.util.stream.Stream

/** Each write is one runtime operation as `agent`, committed in the caller's transaction. */
class EngineFacade(private val kernel: Kernel, private val agent: MultiAgent, private val config: SessionConfiguration = SessionConfiguration()) {
    fun createProtocol(tx: Transaction, protoId: ProtoId, parties: List<PartyValue>, arguments: List<Value>, observers: Map<String, PartyValue>): ProtocolReferenceValue =
        RuntimeTransaction.create(tx, kernel, agent, config).run {
            (createProtocol(protoId, parties, observers, arguments) as ProtocolReferenceValue).also { commit() }
        }

    /** `party`: the action runs as the party slot holding it, else as any party the agent's claims match. */
    fun selectAction(tx: Transaction, protocolId: ProtocolId, action: String, arguments: List<Value>, party: PartyValue?): Value {
        val caller = party?.let { p -> getProtocolStateById(tx, protocolId)?.value?.parties()?.entries?.firstOrNull { it.value == p } }
        val asAgent = caller?.let { MultiAgent(agent.userId, it.value.claims, it.key) } ?: agent
        return RuntimeTransaction.create(tx, kernel, asAgent, config).run { exerciseAction(protocolId, null, action, arguments).also { commit() } }
    }

    fun getProtocolStateById(tx: Transaction, id: ProtocolId): ProtocolState? = kernel.getState(tx, id, null)

    fun getCurrentStatesByProtoId(tx: Transaction, protoId: ProtoId): Stream<ProtocolState> = kernel.getStatesBy(tx, protoId)

    fun getAllCurrentStates(tx: Transaction): Stream<ProtocolState> = kernel.getStatesBy(tx)

    companion object {
        fun test(kernel: Kernel, agent: MultiAgent) = EngineFacade(kernel, agent)
    }
}
