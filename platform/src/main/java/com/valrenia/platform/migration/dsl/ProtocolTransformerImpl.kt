package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.FieldMember
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.Value

/**
 * Builds the parties, observers, values and state of a protocol of targetType from a protocol
 * value of currentType. Parameters and fields are the transformed values; parties, observers and
 * the state stay as they are unless the DSL block sets them.
 */
class ProtocolTransformerImpl(
    private val currentValue: ProtocolValue,
    override val oldType: ProtocolType,
    override val newType: ProtocolType,
    valueTransformer: ValueTransformer,
    instanceCreator: InstanceCreator,
) : ProtocolTransformer(valueTransformer, instanceCreator) {
    override val description: String
        get() = "protocol"

    override val id: ProtocolId = currentValue.id
    override val reference: ProtocolReferenceValue = currentValue.toReference()

    /**
     * In the order the current type declares them.
     */
    override val parties: List<PartyValue> = oldType.parties.map { currentValue.frame.slots[it] as PartyValue }
    override val observers: Map<String, PartyValue> = currentValue.observers()

    @Suppress("DEPRECATION")
    @Deprecated("'currentState' has been renamed to 'activeState'", ReplaceWith("activeState"))
    override val currentState: String = currentValue.state.name
    override val activeState: String = currentValue.state.name

    override val oldStates: Set<String> = stateNames(oldType)
    override val newStates: Set<String> = stateNames(newType)

    private var newParties: List<PartyValue>? = null
    private var newObservers: Map<String, PartyValue>? = null
    private lateinit var stateTransformer: (String) -> String

    override val isStateTransformerInitialized: Boolean
        get() = ::stateTransformer.isInitialized

    override fun state(block: (String) -> String) {
        stateTransformer = block
    }

    override fun parties(vararg parties: PartyValue) {
        mutating = true
        newParties = parties.toList()
    }

    override fun observers(observers: Map<String, PartyValue>) {
        mutating = true
        newObservers = observers
    }

    fun protocolParties(): List<PartyValue> = newParties ?: parties

    val protocolObservers: Map<String, PartyValue>
        get() = newObservers ?: observers

    /**
     * The target's constructor arguments, in parameter order, and its other values by name.
     */
    val values: Pair<List<Value>, Map<String, Value>>
        get() {
            val transformed = transformedValues()
            val parameterNames = newType.parameters.map { it.name }
            return parameterNames.map { transformed.getValue(it) } to transformed.filterKeys { it !in parameterNames }
        }

    val state: String
        get() = if (isStateTransformerInitialized) stateTransformer(activeState) else activeState

    @Suppress("UNCHECKED_CAST")
    override fun <T : Value> get(propertyName: String): T = currentValue.frame.load(propertyName) as T

    override fun typeMembers(t: ProtocolType): List<Member> =
        (t.parameters.map { FieldMember(it.name, it.type) } + t.fields).filter { it.name in typeNames(t) }

    /**
     * Parameters and fields, without parties and the members every protocol has.
     */
    override fun typeNames(t: ProtocolType): List<String> =
        (t.parameters.map { it.name } + t.fields.map { it.name }).distinct()
            .filter { it !in t.parties && it !in ProtocolValue.predefinedMemberNames }

    private fun stateNames(t: ProtocolType): Set<String> =
        (t.states.resolved as? StatesType)?.values?.map { it.name }?.toSet().orEmpty()
}
