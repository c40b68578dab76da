// Stands in for the maker's NPL engine: building values and types.
package com.valrenia.npl.lang

import com.valrenia.npl.stdlib.TYPE_ID_NONE
import com.valrenia.npl.stdlib.TYPE_ID_SOME
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime
import java.util.UUID

/** Builds values, checking them against their prototypes. */
object Creator {
    val unit: UnitValue = UnitValue

    fun createText(value: String) = TextValue(value)
    fun createNumber(value: BigDecimal) = NumberValue(value)
    fun createNumber(value: Int) = NumberValue(BigDecimal.valueOf(value.toLong()))
    fun createNumber(value: Long) = NumberValue(BigDecimal.valueOf(value))
    fun createBoolean(value: Boolean) = BooleanValue(value)
    fun createDateTime(value: ZonedDateTime) = DateTimeValue(value)
    fun createLocalDate(value: LocalDate) = LocalDateValue(value)
    fun createDuration(value: Duration) = DurationValue(value)
    fun createPeriod(value: Period) = PeriodValue(value)
    fun createBlob(dataUri: String) = BlobValue(dataUri)
    fun createParty(party: String) = PartyValue(party)

    fun createSymbolValue(value: BigDecimal, symbol: NameType) = SymbolValue(NumberValue(value), symbol)
    fun createSymbolValue(value: Int, symbol: NameType) = SymbolValue(createNumber(value), symbol)
    fun createSymbolValue(value: Long, symbol: NameType) = SymbolValue(createNumber(value), symbol)
    fun createAmount(value: BigDecimal, symbol: NameType) = createSymbolValue(value, symbol)
    fun createAmount(value: Int, symbol: NameType) = createSymbolValue(value, symbol)
    fun createAmount(value: Long, symbol: NameType) = createSymbolValue(value, symbol)

    /** Without an element type, the one type all elements share, else Any. */
    fun createList(elements: List<Value>, typeArgument: TypeInstanceRef = commonType(elements)) = ListValue(elements, typeArgument)

    fun createSet(elements: Collection<Value>, typeArgument: TypeInstanceRef = commonType(elements)) =
        SetValue(LinkedHashSet(elements), typeArgument)

    fun createMap(
        contents: Map<out Value, Value>,
        keyType: TypeInstanceRef = commonType(contents.keys),
        valueType: TypeInstanceRef = commonType(contents.values),
    ) = MapValue(contents, keyType, valueType)

    /** Every member needs a value and every value a member; a generic struct gets its type arguments. */
    fun createStruct(proto: StructProto, values: Map<String, Value>, typeArguments: List<TypeInstanceRef>): StructValue {
        val type = TypeCreator.instantiate(proto.actualType, typeArguments)
        val missing = type.memberNames() - values.keys
        val unknown = values.keys - type.memberNames().toSet()
        require(missing.isEmpty() && unknown.isEmpty()) {
            "Struct '${type.typeId}': missing fields ${missing.toSet().format()}, unknown fields ${unknown.format()}"
        }
        return StructValue(type.typeInstanceRef(), type.memberNames().associateWith { values.getValue(it) })
    }

    /** A new identifier gets a random UUID. */
    fun createIdentifier(proto: IdentifierProto) = createIdentifier(proto, TextValue(UUID.randomUUID().toString()))

    fun createIdentifier(proto: IdentifierProto, value: TextValue): IdentifierValue {
        UUID.fromString(value.value)
        return IdentifierValue(proto.toRef(), value)
    }

    /** A union value is the member value itself, once the union accepts its type. */
    fun createUnion(proto: UnionProto, value: Value, typeArguments: List<TypeInstanceRef>): Value {
        val type = if (typeArguments.isEmpty()) proto.actualType else proto.actualType.copy(typeArguments = typeArguments)
        require(type.accepts(value.type)) { "Union '${type.typeId}' does not accept a value of type '${value.type.typeId}'" }
        return value
    }

    fun createEnum(proto: EnumProto, variant: String): EnumValue {
        require(variant in proto.actualType.variants) { "Enum '${proto.actualType.typeId}' has no variant '$variant'" }
        return EnumValue(proto.toRef(), variant)
    }

    /** Some(element), or None without an element; the stdlib protos come from `loader`. */
    fun createOptional(loader: (ProtoRef) -> Proto<*>, element: Value?, typeArgument: TypeInstanceRef): StructValue {
        val proto = loader(ProtoRef(ProtoId.parse(if (element == null) TYPE_ID_NONE else TYPE_ID_SOME))) as StructProto
        val typeArguments = if (proto.actualType.typeArguments.isEmpty()) emptyList() else listOf(typeArgument)
        return createStruct(proto, element?.let { mapOf("result" to it) }.orEmpty(), typeArguments)
    }

    /** Throws when `value` is not of `type`; `name` names what is checked. */
    fun checkType(name: String, type: Type, value: Value) {
        require(TypeCreator.conforms(value.type, type)) { "'$name' must be of type '${type.toDisplayString()}', got '${value.type.typeId}'" }
    }
}

/** Builds and compares types. */
object TypeCreator {
    /** A generic struct with its type parameters replaced, by position, by `typeArguments`. */
    fun instantiate(type: StructType, typeArguments: List<TypeInstanceRef>): StructType {
        if (typeArguments.isEmpty()) return type
        require(typeArguments.size == type.typeArguments.size) { "'${type.typeId}' takes ${type.typeArguments.size} type arguments" }
        val byParameter = type.typeArguments.map { it.typeId }.zip(typeArguments).toMap()
        return type.copy(
            members = type.members.map { m -> byParameter[m.type.typeId]?.let { m.copy(type = it) } ?: m },
            typeArguments = typeArguments,
        )
    }

    /** Any matches anything; otherwise the ids and, pairwise, the type arguments must match. */
    fun conforms(actual: TypeRef, expected: Type): Boolean {
        if (actual is ProtoRef && actual.typeId == expected.typeId) return true
        val resolved = actual.resolved
        return when {
            expected is AnyType || resolved is AnyType -> true
            expected is UnionType -> expected.accepts(actual as? TypeInstanceRef ?: resolved.typeInstanceRef())
            resolved.typeId != expected.typeId || resolved.typeArguments.size != expected.typeArguments.size -> false
            else -> resolved.typeArguments.zip(expected.typeArguments).all { (a, e) -> conforms(a, e.resolved) }
        }
    }
}

/** "['a', 'b']". */
fun Iterable<String>.format(): String = joinToString(", ", "[", "]") { "'$it'" }
