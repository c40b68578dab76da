/*
 * Exposes one ProtocolValue read-only: id, reference, parties, observers and state name are
 * computed once at construction, while get loads each property from the frame on every call.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.Value

class ProtocolReaderImpl(private val protocolValue: ProtocolValue, protocolType: ProtocolType) :
    ProtocolReader {
    override val id: ProtocolId = protocolValue.id
    override val reference: ProtocolReferenceValue = protocolValue.toReference()
    /**
     * Slots are read in protocolType.parties order, and a slot holding a non-party value fails
     * this cast at construction.
     */
    override val parties: List<PartyValue> = protocolType.parties.map {
        protocolValue.frame.slots[it] as PartyValue
    }
    override val observers: Map<String, PartyValue> = protocolValue.observers()

    @Suppress("DEPRECATION")
    @Deprecated("'currentState' has been renamed to 'activeState'", ReplaceWith("activeState"))
    override val currentState: String = protocolValue.state.name
    override val activeState: String = protocolValue.state.name

    override fun <T : Value> get(propertyName: String): T {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return protocolValue.frame.load(propertyName) as T
    }
}
