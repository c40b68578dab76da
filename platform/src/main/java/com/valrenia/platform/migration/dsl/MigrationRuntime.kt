/*
 * Extends the language runtime with two ways to build protocol instances during a migration. One
 * creates a protocol under a given id. The other rebuilds an existing protocol under a new proto,
 * keeping the old id, writing locals and then moving it to a named state. Both return the
 * dereferenced protocol state.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.Runtime
import com.valrenia.npl.lang.runtime.UnknownStateRuntimeErrorException

class MigrationRuntime(
    private val session: MigrationSession,
) : Runtime(session) {

    fun createProtocol(
        // Identification
        id: ProtocolId,
        proto: ProtocolProto,
        // Constructor
        parties: List<PartyValue>,
        observers: Map<String, PartyValue>,
        args: List<Value>,
        shouldScheduleTasks: Boolean = false,
    ): ProtocolState {
        // Observer names are wrapped as TextValue keys to form the map value that is passed on as
        // the observers argument.
        val observersMap = MapValue(observers.mapKeys { TextValue(it.key) })
        val protocol = runCreateProtocol(proto, parties, observersMap, args, id, shouldScheduleTasks)
        return dereference(protocol)
    }

    /**
     * Steps run in a fixed order: build the frame under oldValue.id, write each local by name,
     * then move to newState. Only the id is taken from oldValue.
     */
    fun createProtocol(
        // Identification
        oldValue: ProtocolValue,
        // Constructor
        newProto: ProtocolProto,
        newParties: List<PartyValue>,
        newObservers: Map<String, PartyValue>,
        newArgs: List<Value>,
        // Data
        newLocals: Map<String, Value>,
        newState: String,
    ): ProtocolState {
        val observersMap = MapValue(newObservers.mapKeys { TextValue(it.key) })
        // Scheduling takes no part here; task handling happens in runBecomeMigrated.
        val protocol = runCreateMigratedProtocol(newProto, newParties, observersMap, newArgs, oldValue.id)

        newLocals.forEach { (name, value) ->
            runPutValue(protocol, name, value)
        }

        runBecomeMigrated(protocol, newState)

        return dereference(protocol)
    }

    /**
     * Builds the frame directly and registers it through session.migrateProtocol instead of the
     * regular creation path.
     */
    private fun runCreateMigratedProtocol(
        proto: ProtocolProto,
        parties: List<PartyValue>,
        observers: Value,
        arguments: List<Value>,
        id: ProtocolId,
    ): ProtocolReferenceValue {
        // Rejects an observers value of the wrong type before any frame is built.
        Creator.checkType(ProtocolType.observersMember.name, ProtocolType.observersType, observers)

        val statesValue = getStatesValue(proto)

        // Only the first component, the parameters, is used, and hasStates is always true.
        val (parameters) = protocolFrameValues(proto, parties, arguments, hasStates = true)

        val protocolFrame = initializeProtocolFrame(id, proto, parameters, statesValue, observers)
        val value = ProtocolValue(id, proto.toRef(), protocolFrame)

        this.session.migrateProtocol(value)

        return value.toReference()
    }

    private fun runBecomeMigrated(protocolReference: ProtocolReferenceValue, state: String): UnitValue {
        var protocol = dereference(protocolReference)
        val oldState = protocol.value.state.name
        // Pending tasks are cleared on every call, even when the state stays the same.
        session.clearPendingTasks(protocol)
        // The state changes only if the name differs, and an unknown name throws
        // UnknownStateRuntimeErrorException. For example, "draft" to "draft" goes straight to
        // rescheduling.
        if (oldState != state) {
            val type = getType(protocol.value.type) as ProtocolType
            val newState = (type.states.resolved as StatesType).stateValue(state)
                ?: throw UnknownStateRuntimeErrorException(state)
            session.becomeProtocolState(protocol.protocolValueId, newState)
            // The protocol is read again so that rescheduling sees the new state and not the
            // earlier copy.
            protocol = dereference(protocolReference)
        }

        // Obligations are rescheduled in both branches, after the clear above.
        session.rescheduleObligations(protocol)

        return UnitValue
    }
}
