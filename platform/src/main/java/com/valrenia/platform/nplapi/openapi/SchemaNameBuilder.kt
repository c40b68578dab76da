/*
 * Derives the OpenAPI schema name for each language type, along with fixed names for the schemas
 * generated per protocol. name dispatches on the kind of type. Scalar types keep their own name,
 * while party and period map to fixed names that start with an underscore. Containers and wrappers
 * recurse into their resolved type arguments and add a suffix, so nested types produce composite
 * names. Kinds that cannot be named are passed to unsupported or unexpected. The class holds no
 * state, so its methods can be called in any order.
 */
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.AnyType
import com.valrenia.npl.lang.BlobType
import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.BuiltinReferenceType
import com.valrenia.npl.lang.DateTimeType
import com.valrenia.npl.lang.DisjointType
import com.valrenia.npl.lang.DurationType
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.GenericType
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.LegacyOptionType
import com.valrenia.npl.lang.ListType
import com.valrenia.npl.lang.LocalDateType
import com.valrenia.npl.lang.MapType
import com.valrenia.npl.lang.MetaType
import com.valrenia.npl.lang.NameType
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PeriodType
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.SetType
import com.valrenia.npl.lang.StateType
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.TestType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.UnitType
import com.valrenia.npl.lang.UnknownType
import com.valrenia.platform.nplapi.isProtocolPartyIdEnum
import com.valrenia.platform.nplapi.isProtocolStatesEnum
import com.valrenia.platform.nplapi.protocolName

private const val PARTY_SCHEMA_NAME = "_Party"

private const val PERIOD_SCHEMA_NAME = "_Period"

/**
 * This constant is public, unlike the two above, so code outside this file can refer to the error
 * schema by the same name.
 */
const val ERROR_SCHEMA_NAME = "_Error"

class SchemaNameBuilder {
    /**
     * Recursion ends at scalar, party, period, protocol, identifier and enum types. SymbolType and
     * MetaType add no suffix of their own and take the name of their argument or inner type.
     */
    fun name(t: Type): String =
        when (t) {
            is BlobType -> t.name
            is BooleanType -> t.name
            is DateTimeType -> t.name
            is DurationType -> t.name
            is LocalDateType -> t.name
            is NumberType -> t.name
            is SymbolType -> name(t.typeArguments[0].resolved)
            is TextType -> t.name
            is PartyType -> PARTY_SCHEMA_NAME
            is PeriodType -> PERIOD_SCHEMA_NAME
            is ProtocolType -> t.simpleName()
            is IdentifierType -> t.simpleName()
            is EnumType ->
                when {
                    // Enums accepted by these two checks take the protocolName result as a prefix
                    // instead of using their own simple name.
                    t.isProtocolStatesEnum() -> t.protocolName() + "_States"
                    t.isProtocolPartyIdEnum() -> t.protocolName() + "_PartyId"
                    else -> t.simpleName()
                }
            is StructType ->
                when {
                    // Pair is the only generic struct given a composite name: with arguments named
                    // A and B, pairName returns A_B_Pair.
                    t.name == "/lang/collection/Pair" -> pairName(t.typeArguments)
                    // Notification result structs keep their simple name even when they have type arguments.
                    t.name == "/lang/core/NotifySuccess" -> t.simpleName()
                    t.name == "/lang/core/NotifyFailure" -> t.simpleName()
                    // Any other struct with type arguments goes to unsupported, so only
                    // non-generic structs reach simpleName.
                    t.typeArguments.isNotEmpty() -> unsupported(t)
                    else -> t.simpleName()
                }
            is UnionType ->
                when {
                    // Optional puts its word before the argument name, whereas containers append
                    // their suffix, so an Optional of a list of X yields Optional_X_List.
                    t.name == "/lang/core/Optional" -> "Optional_" + name(t.typeArguments[0].resolved)
                    // A NotifyResult over a type named R becomes R_Notification.
                    t.name == "/lang/core/NotifyResult" -> name(t.typeArguments[0].resolved) + "_Notification"
                    t.typeArguments.isNotEmpty() -> unsupported(t)
                    else -> t.simpleName()
                }
            is ListType -> name(t.typeArguments[0].resolved) + "_List"
            is MapType -> name(t.typeArguments[0].resolved) + "_" + name(t.typeArguments[1].resolved) + "_Map"
            is SetType -> name(t.typeArguments[0].resolved) + "_Set"
            is MetaType -> name(t.type)
            is FunctionType -> unsupported(t)
            is NotificationType -> unsupported(t)
            is LegacyOptionType -> unsupported(t)
            is TestType -> unsupported(t)
            is ActionType -> unexpected(t)
            is AnyType -> unexpected(t)
            is BuiltinReferenceType -> unexpected(t)
            is DisjointType -> unexpected(t)
            is GenericType -> unexpected(t)
            is NameType -> unexpected(t)
            is StatesType -> unexpected(t)
            is StateType -> unexpected(t)
            is UnitType -> unexpected(t)
            is UnknownType -> unexpected(t)
        }

    /**
     * This indexes two arguments, so a list with fewer than two entries throws
     * IndexOutOfBoundsException.
     */
    fun pairName(typeArguments: List<TypeInstanceRef>) = "${name(typeArguments[0].resolved)}_${name(typeArguments[1].resolved)}_Pair"

    /**
     * Each protocol helper below appends a fixed suffix to the protocol's simpleName, so all the
     * schemas for one protocol share a prefix.
     */
    fun protocolPartiesName(t: ProtocolType) = t.simpleName() + "_Parties"

    fun protocolActionsName(t: ProtocolType) = t.simpleName() + "_Actions"

    fun protocolStatesName(t: ProtocolType) = t.simpleName() + "_States"

    fun protocolListName(t: ProtocolType) = t.simpleName() + "_List"

    fun protocolRefName(t: ProtocolType) = t.simpleName() + "_Reference"

    fun protocolCreateName(t: ProtocolType) = t.simpleName() + "_Create"

    /**
     * Only the first character of the action name is uppercased: protocol Iou with action pay
     * gives Iou_Pay_Command.
     */
    fun protocolActionName(
        t: ProtocolType,
        a: ActionType,
    ) = t.simpleName() + "_" + a.simpleName().replaceFirstChar { it.uppercase() } + "_Command"
}
