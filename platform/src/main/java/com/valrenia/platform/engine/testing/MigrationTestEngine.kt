package com.valrenia.platform.engine.testing

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Value
import java.util.stream.Stream

/**
 * Protocol operations on the engine a migration test runs against.
 */
interface MigrationTestEngine {
    /** Creates a protocol; without parties, the configured party fills the only party. */
    fun create(
        prototypeId: String,
        arguments: List<Value>,
        parties: List<PartyValue>? = null,
        observers: Map<String, PartyValue> = emptyMap(),
    ): ProtocolReferenceValue

    /** Runs an action; with a party, as the party slot that holds it. */
    fun selectAction(
        protocolId: ProtocolId,
        action: String,
        arguments: List<Value> = emptyList(),
        party: PartyValue? = null,
    ): Value

    fun getProtocolStateById(protocolId: ProtocolId): ProtocolState?

    fun getCurrentProtocolStates(prototypeId: String): Stream<ProtocolState>

    fun getAllProtocolStates(): Stream<ProtocolState>
}
