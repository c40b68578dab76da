// Stands in for the maker's NPL engine: values. Values compare by content.
package com.valrenia.npl.lang

import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime

abstract class Value {
    abstract val type: TypeInstanceRef
}

/** Text's string form is the text itself. */
data class TextValue(val value: String) : Value() {
    override val type get() = TextType.typeInstanceRef()
    override fun toString() = value
}

data class NumberValue(val value: BigDecimal) : Value() {
    override val type get() = NumberType.typeInstanceRef()
}

data class BooleanValue(val value: Boolean) : Value() {
    override val type get() = BooleanType.typeInstanceRef()
}

data class DateTimeValue(val value: ZonedDateTime) : Value() {
    override val type get() = DateTimeType.typeInstanceRef()
}

data class LocalDateValue(val value: LocalDate) : Value() {
    override val type get() = LocalDateType.typeInstanceRef()
}

data class DurationValue(val value: Duration) : Value() {
    override val type get() = DurationType.typeInstanceRef()
}

data class PeriodValue(val value: Period) : Value() {
    override val type get() = PeriodType.typeInstanceRef()
}

data class BlobValue(val dataUri: String) : Value() {
    override val type get() = BlobType.typeInstanceRef()
}

object UnitValue : Value() {
    override val type get() = UnitType.typeInstanceRef()
}

/** Without an element type, the one type all elements share, else Any. */
internal fun commonType(values: Collection<Value>): TypeInstanceRef = values.map { it.type }.distinct().singleOrNull() ?: AnyTypeRef

data class ListValue(val value: List<Value>, val elementType: TypeInstanceRef = commonType(value)) : Value() {
    override val type get() = ListType(elementType).typeInstanceRef()
}

data class SetValue(val value: Set<Value>, val elementType: TypeInstanceRef = commonType(value)) : Value() {
    override val type get() = SetType(elementType).typeInstanceRef()
}

/** Entries keep their order. */
class MapValue(
    value: Map<out Value, Value>,
    val keyType: TypeInstanceRef = commonType(value.keys),
    val valueType: TypeInstanceRef = commonType(value.values),
) : Value() {
    val value: Map<Value, Value> = LinkedHashMap(value)
    override val type get() = MapType(keyType, valueType).typeInstanceRef()

    override fun equals(other: Any?) = other is MapValue && other.value == value && other.type == type
    override fun hashCode() = value.hashCode()
    override fun toString() = "MapValue($value)"
}

data class StructValue(override val type: TypeInstanceRef, val slots: Map<String, Value>) : Value() {
    /** The generic struct type as instantiated with its type arguments, or null for a non-generic struct. */
    fun genericTypeWithOriginalTypeArguments(): Type? =
        ((type as? DirectTypeInstanceRef)?.ref as? PositionalSubstituteRef)?.resolved
}

/** The identifier's id is its text, a UUID. */
data class IdentifierValue(override val type: TypeInstanceRef, val value: TextValue) : Value() {
    constructor(value: TextValue, type: IdentifierType) : this(type.typeInstanceRef(), value)

    val id: TextValue get() = value
}

data class EnumValue(override val type: ProtoRef, val variant: String) : Value() {
    constructor(type: EnumType, variant: String) : this(ProtoRef(type), variant)
}

/** An amount of a symbol (unit), e.g. 10 USD. */
data class SymbolValue(val value: NumberValue, val typeArgument: TypeInstanceRef) : Value() {
    constructor(value: NumberValue, name: NameType) : this(value, name.typeInstanceRef())

    override val type get() = SymbolType(typeArgument).typeInstanceRef()
}

/** A party is the set of claims an agent must match; PartyValue("alice") stands for {"party": {"alice"}}. */
data class PartyValue(val claims: Claims) : Value() {
    constructor(party: String) : this(Claims(mapOf("party" to setOf(party))))

    override val type get() = PartyType.typeInstanceRef()

    /** True when, for every claim of the party, the agent holds at least one of its values. */
    fun matches(claims: Claims): Boolean =
        this.claims.value.all { (key, values) -> claims.value[key].orEmpty().any { it in values } }
}

data class ProtocolReferenceValue(val id: ProtocolId, override val type: ProtoRef) : Value()

/** The slots of a protocol: its fields, parties (party slots), "observers", "states" and "state". */
interface Frame {
    val slots: Map<String, Value>

    /** The protocol's own values, without "this". */
    fun local(): Map<String, Value> = slots.filterKeys { it != "this" }

    fun load(name: String): Value = slots[name] ?: throw NoSuchElementException("No slot '$name'")
}

class ProtocolValue(val id: ProtocolId, override val type: ProtoRef, val frame: Frame) : Value() {
    /** The current state: the "state" slot, or the unnamed state for a protocol without states. */
    val state: StateValue get() = frame.slots["state"] as? StateValue ?: StateValue("")

    val parties: Map<String, PartyValue> get() = parties()

    fun parties(): Map<String, PartyValue> =
        frame.slots.filterValues { it is PartyValue }.mapValues { it.value as PartyValue }

    fun observers(): Map<String, PartyValue> =
        (frame.slots["observers"] as? MapValue)?.value?.entries?.associate { (k, v) -> (k as TextValue).value to v as PartyValue }.orEmpty()

    fun toReference() = ProtocolReferenceValue(id, type)

    override fun equals(other: Any?) = other is ProtocolValue && other.id == id && other.type == type && other.frame.slots == frame.slots
    override fun hashCode() = id.hashCode()
    override fun toString() = "ProtocolValue($id, $type, ${frame.slots})"

    companion object {
        val predefinedMemberNames: Collection<String> = setOf("this", "observers", "states", "state")
    }
}

data class StateValue(val name: String) : Value() {
    override val type get() = StateType.typeInstanceRef()
}

/** The states a protocol may take, from its StatesType. */
data class StatesValue(override val type: TypeInstanceRef) : Value() {
    val values: List<StateValue> get() = (type.resolved as StatesType).values
}

class FunctionValue(override val type: TypeInstanceRef) : Value()

data class LegacyOptionValue(val value: Value?, val elementType: TypeInstanceRef = value?.type ?: AnyTypeRef) : Value() {
    override val type get() = LegacyOptionType(elementType).typeInstanceRef()
}

interface TestValueListener

object NopTestValueListener : TestValueListener

/** The value an NPL test function receives. */
class TestValue(val listener: TestValueListener) : Value() {
    override val type get() = TestType.typeInstanceRef()

    /** Keeps protocols between the snippets of a test run. */
    interface Context {
        val storeProtocols: (String, ProtocolState) -> Boolean
        val readAllProtocols: () -> Map<String, ProtocolState>
    }
}
