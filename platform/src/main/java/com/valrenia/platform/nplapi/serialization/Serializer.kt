/*
 * Turns NPL runtime values into Jackson JSON trees, choosing the shape from a Type rather than
 * from the value's class. The main serialize dispatches on that type and recurses through
 * serializeTypeRef, which resolves each nested TypeRef with the caller's resolver before
 * recursing, so one resolver decides every type lookup in a tree. A second overload writes a
 * protocol instance as an object with @id, @actions links built against basePath, @parties, an
 * optional @state and its exposed fields. A third overload wraps a page of such instances with
 * paging links and totals.
 */
package com.valrenia.platform.nplapi.serialization

import com.valrenia.npl.lang.Value
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.DecimalNode
import com.fasterxml.jackson.databind.node.IntNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.AnyType
import com.valrenia.npl.lang.BlobType
import com.valrenia.npl.lang.BlobValue
import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.BuiltinReferenceType
import com.valrenia.npl.lang.DateTimeType
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DisjointType
import com.valrenia.npl.lang.DurationType
import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.GenericType
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.IdentifierValue
import com.valrenia.npl.lang.LegacyOptionType
import com.valrenia.npl.lang.ListType
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.LocalDateType
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.MapType
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.MetaType
import com.valrenia.npl.lang.NameType
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.PeriodType
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.SetType
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StateType
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TestType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.UnitType
import com.valrenia.npl.lang.UnknownType
import com.valrenia.platform.nplapi.isExposedField
import com.valrenia.platform.nplapi.openapi.PathNameBuilder
import com.valrenia.platform.nplapi.typeEnumName
import java.net.URI
import java.time.format.DateTimeFormatter

/**
 * Throws IllegalStateException via error; returning Nothing lets it stand as a when branch of any
 * result type.
 */
fun unsupported(v: Value): Nothing = error("unsupported value: ${v.type}")

/**
 * Thrown when a struct slot or protocol field named by the type has no value in the instance.
 */
fun missingField(v: Any, name: String): Nothing = error("field $name is missing from $v")

class Serializer(private val basePath: URI) {
    private val nf = JsonNodeFactory.instance

    // Resolves the ref first and then dispatches on the resulting Type.
    private fun serializeTypeRef(value: Value, typeRef: TypeRef, typeRefResolver: (TypeRef) -> Type): JsonNode {
        return serialize(value, typeRefResolver(typeRef), typeRefResolver)
    }

    // Each branch casts v to the Value class matching t, so a value that does not fit its declared
    // type fails with ClassCastException rather than producing JSON.
    fun serialize(v: Value, t: Type, typeRefResolver: (TypeRef) -> Type): JsonNode =
        when (t) {
            is BlobType -> TextNode((v as BlobValue).dataUri)
            is BooleanType -> BooleanNode.valueOf((v as BooleanValue).value)
            is DateTimeType -> TextNode((v as DateTimeValue).value.format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
            is DurationType -> TextNode((v as DurationValue).value.toString())
            is EnumType -> TextNode((v as EnumValue).variant)
            is LocalDateType -> TextNode((v as LocalDateValue).value.format(DateTimeFormatter.ISO_DATE))
            is NumberType -> DecimalNode((v as NumberValue).value)
            is PartyType -> {
                // Each claim key maps to an array of strings, giving {"claims": {key: [..]}}.
                val claims = (v as PartyValue).claims.value.mapValues { (_, claimList) ->
                    ArrayNode(nf, claimList.map { TextNode(it) })
                }
                ObjectNode(nf, mapOf("claims" to ObjectNode(nf, claims)))
            }
            is PeriodType -> {
                // Days are split into whole weeks and leftover days: 17 days gives weeks 2 and
                // days 3. Kotlin's % keeps the sign, so -10 days gives weeks -1 and days -3.
                val period = (v as PeriodValue).value
                ObjectNode(
                    nf,
                    mapOf(
                        "days" to IntNode(period.days % 7),
                        "weeks" to IntNode(period.days / 7),
                        "months" to IntNode(period.months),
                        "years" to IntNode(period.years),
                    ),
                )
            }
            is ProtocolType -> TextNode((v as ProtocolReferenceValue).id.toString())
            is IdentifierType -> TextNode((v as IdentifierValue).id.toString())
            is StateType -> TextNode((v as StateValue).name)
            is SymbolType -> DecimalNode((v as SymbolValue).value.value)
            is TextType -> TextNode((v as TextValue).value)
            is StructType -> {
                // The four core structs below are matched by full name; any other struct falls to
                // member-by-member output.
                val structValue = v as StructValue
                when (t.name) {
                    // special handling of core/None to null
                    "/lang/core/None" -> NullNode.instance
                    // special handling of core/Some to value only
                    // same handling as for core/Optional<T>
                    "/lang/core/Some" -> {
                        // Only the inner result is written, typed by its own runtime type, so Some
                        // of 5 serializes exactly like a plain 5.
                        val result = structValue.slots["result"] ?: missingField(v, "result")
                        serializeTypeRef(result, result.type, typeRefResolver)
                    }
                    "/lang/core/NotifySuccess" -> {
                        val result = structValue.slots["result"] ?: missingField(v, "result")
                        val serializedValue = serializeTypeRef(result, result.type, typeRefResolver)
                        // The value key is left out when the result serializes to JSON null (for
                        // example a None result), so the output is just {"type":"success"}.
                        val maybeValue =
                            when (serializedValue is NullNode) {
                                true -> mapOf()
                                else -> mapOf("value" to serializedValue)
                            }

                        ObjectNode(nf, mapOf("type" to TextNode("success")) + maybeValue)
                    }
                    "/lang/core/NotifyFailure" -> {
                        // No slot of the failure struct is written; only the type tag appears.
                        ObjectNode(nf, mapOf("type" to TextNode("failure")))
                    }
                    else -> {
                        // Iterates the declared members, not the slots, so extra slots are ignored
                        // and a declared member with no slot throws.
                        val members = t.members.associate { member ->
                            val value = structValue.slots[member.name] ?: missingField(v, member.name)
                            member.name to serializeTypeRef(value, member.type, typeRefResolver)
                        }
                        ObjectNode(nf, members)
                    }
                }
            }
            // write the value of options as a null or the value itself
            is UnionType -> {
                // Throws IllegalStateException naming both types when the value's type is not one
                // of the union's accepted types.
                check(t.accepts(v.type)) {
                    "'${typeEnumName(t.typeId)}' does not accept provided value type '${typeEnumName(v.type.typeId)}'"
                }

                // Optional and NotifyResult are written untagged by the value's runtime type, so
                // None gives null and Some gives the bare inner value. Every other union is
                // written as a tagged {"type", "value"} object.
                when (t.name) {
                    "/lang/core/Optional", "/lang/core/NotifyResult" -> serializeTypeRef(v, v.type, typeRefResolver)
                    else -> {
                        ObjectNode(
                            nf,
                            mapOf(
                                "type" to TextNode(typeEnumName(v.type.typeId)),
                                "value" to serialize(v, typeRefResolver(v.type), typeRefResolver),
                            ),
                        )
                    }
                }
            }
            is ListType -> {
                // Elements are typed by the first type argument, which must be a TypeRef or the
                // cast throws.
                val list = (v as ListValue).value.map {
                    serializeTypeRef(it, t.typeArguments[0] as TypeRef, typeRefResolver)
                }
                ArrayNode(nf, list)
            }
            is SetType -> {
                // A set is written as a plain array in the set's iteration order.
                val list = (v as SetValue).value.map {
                    serializeTypeRef(it, t.typeArguments[0] as TypeRef, typeRefResolver)
                }
                ArrayNode(nf, list)
            }
            is MapType -> {
                // JSON objects only support strings as keys,
                // so if we want to support other data types as keys, we need to pick a different approach
                // and express the map as an array of key-value pairs
                val keyTypeRef = t.typeArguments[0] as TypeInstanceRef
                // Only a key ref equal to TypeRef.textValue takes the object form. Any other key
                // type, for example a Number key map {1 → "a"}, is written as
                // [{"first":1,"second":"a"}].
                val valueTypeRef = t.typeArguments[1] as TypeInstanceRef
                if (keyTypeRef == TypeRef.textValue) {
                    val map = (v as MapValue).value.map { (key, item) ->
                        (key as TextValue).value to serializeTypeRef(item, valueTypeRef as TypeRef, typeRefResolver)
                    }.toMap()
                    ObjectNode(nf, map)
                } else {
                    val list = (v as MapValue).value.map { (key, item) ->
                        ObjectNode(
                            nf,
                            mapOf(
                                "first" to serializeTypeRef(key, keyTypeRef as TypeRef, typeRefResolver),
                                "second" to serializeTypeRef(item, valueTypeRef as TypeRef, typeRefResolver),
                            ),
                        )
                    }
                    ArrayNode(nf, list)
                }
            }
            is AnyType, is GenericType -> serializeTypeRef(v, v.type, typeRefResolver)
            is MetaType -> serialize(v, t.type, typeRefResolver)
            is UnitType -> ObjectNode(nf, emptyMap<String, JsonNode>())
            is ActionType,
            is BuiltinReferenceType,
            is DisjointType,
            is FunctionType,
            is NameType,
            is NotificationType,
            is LegacyOptionType,
            is StatesType,
            is TestType,
            is UnknownType,
            -> unsupported(v)
        }

    // Output shape is {"@prev", "@next", "items", "page", "totalPages", "totalItems"}. Each entry
    // in items is one protocol with only the actions it was paired with.
    fun serialize(
        protocolsWithFilteredActions: List<Pair<ProtocolState, List<ActionProto>>>,
        type: ProtocolType,
        typeRefResolver: (TypeRef) -> Type,
        prev: String?,
        next: String?,
        pageNumber: Int,
        totalNumberOfPages: Long?,
        totalNumberOfProtocols: Long?,
    ): JsonNode =
        ObjectNode(JsonNodeFactory.instance).also {
            // A null prev or next link means the key is omitted, not written as JSON null.
            if (prev != null) {
                it.put("@prev", prev)
            }

            if (next != null) {
                it.put("@next", next)
            }

            // putArray attaches the array before it is filled, and items keep the input list's
            // order.
            val items = it.putArray("items")
            protocolsWithFilteredActions.forEach { (state, filteredActions) ->
                items.add(serialize(state, type, typeRefResolver, filteredActions))
            }

            it.put("page", pageNumber)
            // Unknown totals are omitted, while page is always present.
            totalNumberOfPages?.let { totalPages -> it.put("totalPages", totalPages) }
            totalNumberOfProtocols?.let { totalProtocols -> it.put("totalItems", totalProtocols) }
        }

    // filteredActions alone decides which keys appear under @actions.
    fun serialize(
        state: ProtocolState,
        type: ProtocolType,
        typeRefResolver: (TypeRef) -> Type,
        filteredActions: List<ActionProto>,
    ): JsonNode {
        val value = state.value
        // Each action's simple name maps to its absolute URL. The path is built from the
        // protocol's qualified path, the action type and this instance's id, then resolved against
        // basePath.
        val actions = filteredActions.associate { action ->
            action.actualType.simpleName() to TextNode(
                ProtocolProto(type).protoId.qualifiedPath?.let {
                    basePath.resolve(
                        PathNameBuilder(it).specificActionPath(type, action.actualType, value.id),
                    ).toString()
                },
            )
        }
        // Parties are typed by each party value's runtime type.
        val parties = value.parties().mapValues { (_, party) ->
            serializeTypeRef(party, party.type, typeRefResolver)
        }

        val slots: MutableMap<String, JsonNode?> = mutableMapOf(
            "@id" to TextNode(value.id.toString()),
            "@actions" to ObjectNode(nf, actions),
            "@parties" to ObjectNode(nf, parties),
        )

        // The resolved states ref must be a StatesType or the cast throws. @state is written only
        // when the protocol declares at least one state.
        val states = typeRefResolver(type.states) as StatesType
        if (states.values.isNotEmpty()) {
            slots["@state"] = serialize(value.state, typeRefResolver(value.state.type), typeRefResolver)
        }
        // Only exposed fields are written. Unlike parties, each is typed by its declared member
        // type after resolution, and a missing slot throws.
        type.fields.filter { it.isExposedField() }.forEach { member ->
            val slotValue = value.frame.slots[member.name] ?: missingField(value, member.name)
            slots[member.name] = serialize(slotValue, typeRefResolver(member.type), typeRefResolver)
        }
        return ObjectNode(nf, slots)
    }
}
