/*
 * Builds NPL runtime values for migration scripts, mostly by delegating to Creator. Named types
 * (struct, identifier, union, enum) are made by parsing a type id string, loading its proto
 * through the runtime, casting it to the expected proto kind and passing it to Creator.
 * Collections and optionals either take an explicit type argument or infer one with commonType,
 * which resolves each element's type through the runtime and falls back to AnyTypeRef. Scalar
 * values go straight to Creator. Implementers supply the runtime, the idGenerator and the
 * transformer-taking createProtocol, which the simpler overload calls.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.AnyTypeRef
import com.valrenia.npl.lang.BlobValue
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.NameType
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.Runtime
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime

interface InstanceCreator {
    val runtime: Runtime
    val idGenerator: () -> ProtocolId

    /**
     * Forwards to the transformer overload with an empty lambda, so implementers handle protocol
     * creation in a single method.
     */
    fun createProtocol(
        protocolTypeId: String,
        parties: List<PartyValue>,
        arguments: List<Value> = emptyList(),
        observers: Map<String, PartyValue> = emptyMap(),
    ): ProtocolReferenceValue = createProtocol(protocolTypeId, parties, arguments, observers) {}

    fun createProtocol(
        protocolTypeId: String,
        parties: List<PartyValue>,
        arguments: List<Value> = emptyList(),
        observers: Map<String, PartyValue> = emptyMap(),
        transformer: ProtocolTransformer.() -> Unit,
    ): ProtocolReferenceValue

    fun createStruct(
        structTypeId: String,
        values: Map<String, Value>,
        typeArguments: List<TypeInstanceRef> = emptyList(),
    ): StructValue {
        // The cast throws ClassCastException when the id names a proto of another kind, such as an
        // enum passed to createStruct; the same holds for the identifier, union and enum creators
        // below.
        val structProto = runtime.runLoadProto(ProtoRef(ProtoId.parse(structTypeId))) as StructProto
        return Creator.createStruct(structProto, values, typeArguments)
    }

    fun createIdentifier(identifierTypeId: String): Value {
        val identifierProto = runtime.runLoadProto(ProtoRef(ProtoId.parse(identifierTypeId))) as IdentifierProto
        return Creator.createIdentifier(identifierProto)
    }

    fun createUnion(
        unionTypeId: String,
        value: Value,
        typeArguments: List<TypeInstanceRef> = emptyList(),
    ): Value {
        val unionProto = runtime.runLoadProto(ProtoRef(ProtoId.parse(unionTypeId))) as UnionProto
        return Creator.createUnion(unionProto, value, typeArguments)
    }

    fun createEnum(
        enumTypeId: String,
        variant: String,
    ): EnumValue {
        // The variant is passed by name, so checking it against the enum's variants is left to
        // Creator.
        val enumProto = runtime.runLoadProto(ProtoRef(ProtoId.parse(enumTypeId))) as EnumProto
        return Creator.createEnum(enumProto, variant)
    }

    fun createList(
        elements: List<Value>,
        typeArgument: TypeInstanceRef,
    ): ListValue = Creator.createList(elements, typeArgument)

    fun createList(elements: List<Value>): ListValue {
        // The element type is inferred: two NumberValues give their shared resolved type, a
        // NumberValue with a TextValue gives AnyTypeRef, and an empty list also gives AnyTypeRef.
        return Creator.createList(elements, commonType(elements))
    }

    fun createSet(
        elements: Collection<Value>,
        typeArgument: TypeInstanceRef,
    ): SetValue = Creator.createSet(elements, typeArgument)

    fun createSet(elements: Collection<Value>): SetValue {
        // Inference works as for lists, and Creator receives the elements in the collection's own
        // iteration order.
        return Creator.createSet(elements, commonType(elements))
    }

    fun createMap(
        contents: LinkedHashMap<Value, Value>,
        keyType: TypeInstanceRef,
        valueType: TypeInstanceRef,
    ): MapValue = Creator.createMap(contents, keyType, valueType)

    fun createMap(
        contents: LinkedHashMap<Value, Value>,
    ): MapValue {
        // Key and value types are inferred separately, so {Text to Number, Text to Text} yields
        // the text type for keys and AnyTypeRef for values.
        return Creator.createMap(contents, commonType(contents.keys), commonType(contents.values))
    }

    /**
     * A null element with a concrete typeArgument yields an empty optional of that type; the
     * runtime's proto loader is passed so Creator can load the optional's struct proto itself.
     */
    fun createOptional(
        element: Value?,
        typeArgument: TypeInstanceRef,
    ): StructValue = Creator.createOptional(runtime::runLoadProto, element, typeArgument)

    fun createOptional(
        element: Value,
    ): StructValue {
        // The element's own type is run through typeRef first, so a bare ProtoRef becomes the
        // resolved instance ref before it types the optional.
        return Creator.createOptional(runtime::runLoadProto, element, typeRef(element.type))
    }

    /**
     * With no argument this yields an empty optional typed as AnyTypeRef.
     */
    fun createOptional(
        typeArgument: TypeInstanceRef = AnyTypeRef,
    ): StructValue {
        return Creator.createOptional(runtime::runLoadProto, null, typeArgument)
    }

    fun createBlob(contents: String): BlobValue = Creator.createBlob(contents)

    /**
     * The deprecation names createSymbolValue as the replacement; the Int and Long overloads below
     * carry the same notice.
     */
    @Deprecated(message = "Use createSymbol", replaceWith = ReplaceWith("createSymbolValue"))
    fun createAmount(
        amount: BigDecimal,
        symbol: String,
    ): SymbolValue = Creator.createAmount(amount, NameType(symbol))

    @Deprecated(message = "Use createSymbol", replaceWith = ReplaceWith("createSymbolValue"))
    fun createAmount(
        amount: Int,
        symbol: String,
    ): SymbolValue = Creator.createAmount(amount, NameType(symbol))

    @Deprecated(message = "Use createSymbol", replaceWith = ReplaceWith("createSymbolValue"))
    fun createAmount(
        amount: Long,
        symbol: String,
    ): SymbolValue = Creator.createAmount(amount, NameType(symbol))

    fun createSymbolValue(
        value: BigDecimal,
        symbol: String,
    ): SymbolValue = Creator.createSymbolValue(value, NameType(symbol))

    fun createSymbolValue(
        value: Int,
        symbol: String,
    ): SymbolValue = Creator.createSymbolValue(value, NameType(symbol))

    fun createSymbolValue(
        value: Long,
        symbol: String,
    ): SymbolValue = Creator.createSymbolValue(value, NameType(symbol))

    fun createText(text: String): TextValue = Creator.createText(text)

    fun createNumber(number: BigDecimal): NumberValue = Creator.createNumber(number)

    fun createNumber(number: Int): NumberValue = Creator.createNumber(number)

    fun createNumber(number: Long): NumberValue = Creator.createNumber(number)

    fun createBoolean(boolean: Boolean): BooleanValue = Creator.createBoolean(boolean)

    fun createDateTime(zonedDateTime: ZonedDateTime): DateTimeValue = Creator.createDateTime(zonedDateTime)

    fun createLocalDate(localDate: LocalDate): LocalDateValue = Creator.createLocalDate(localDate)

    fun createDuration(duration: Duration): DurationValue = Creator.createDuration(duration)

    fun createPeriod(period: Period): PeriodValue = Creator.createPeriod(period)

    /**
     * Returns the single Creator.unit value rather than building a new one per call.
     */
    fun createUnit(): UnitValue = Creator.unit

    fun createParty(party: String): PartyValue = Creator.createParty(party)

    /**
     * Constructs the [TypeInstanceRef] of a given NPL type based on the provided [typeId].
     *
     * @param typeId the qualified NPL type id to resolve the type
     * @return the [TypeInstanceRef] resolved from the provided [typeId]
     */
    fun type(typeId: String): TypeInstanceRef =
        runtime.getType(ProtoRef(ProtoId.parse(typeId))).typeInstanceRef()

    /**
     * Only ProtoRef needs resolving through the runtime; any other TypeInstanceRef is returned
     * unchanged.
     */
    private fun typeRef(typeRef: TypeInstanceRef): TypeInstanceRef {
        return if (typeRef is ProtoRef) {
            runtime.getType(typeRef).typeInstanceRef()
        } else {
            typeRef
        }
    }

    /**
     * distinctBy on the resolved type makes refs to the same type count once; singleOrNull then
     * gives null for zero or several distinct types, which both fall back to AnyTypeRef.
     */
    private fun commonType(elements: Collection<Value>): TypeInstanceRef {
        return elements.map { it.type }
            .map(::typeRef)
            .distinctBy(TypeInstanceRef::getResolved)
            .singleOrNull() ?: AnyTypeRef
    }
}
