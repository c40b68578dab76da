/*
 * Turns Jackson JSON trees into NPL runtime values, with an NPL Type choosing the JSON shape each
 * value must have. deserialize branches on the type, checks the node kind and builds the value.
 * For lists, sets, maps, structs and unions it calls itself on each child with the child's
 * resolved type, and it uses parseClaims for a party's claims. Bad input raises
 * IllegalArgumentException, with date and duration parse errors wrapped in one. An unknown union
 * tag raises ElementTypeRuntimeErrorException, and types that have no JSON form end in
 * unsupported.
 */
package com.valrenia.platform.nplapi.serialization

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.NumericNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.AnyType
import com.valrenia.npl.lang.BlobType
import com.valrenia.npl.lang.BlobValue
import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.BuiltinReferenceType
import com.valrenia.npl.lang.Claims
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
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.SetType
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StateType
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TestType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.UnitType
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.UnknownType
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ElementTypeRuntimeErrorException
import com.valrenia.npl.stdlib.none
import com.valrenia.npl.stdlib.notifyFailure
import com.valrenia.npl.stdlib.notifySuccess
import com.valrenia.npl.stdlib.some
import com.valrenia.platform.nplapi.enumVariantMap
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

/**
 * Has no fields and keeps no state between calls, so one instance can serve any number of calls,
 * and nested calls share nothing.
 */
class Deserializer() {
    /**
     * The when is an expression with no else branch, so it must cover every Type subclass. A new
     * Type subclass therefore needs a branch here, either a real decoder or the unsupported list
     * at the end.
     */
    fun deserialize(json: JsonNode, type: Type): Value {
        return when (type) {
            is BlobType -> {
                // A blob must arrive as a JSON string, and the text is passed to BlobValue
                // unchanged with no decoding here.
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid blob: <${json.toPrettyString()}>")
                }
                BlobValue(json.textValue())
            }

            is BooleanType -> {
                if (json !is BooleanNode) {
                    throw IllegalArgumentException("not a valid boolean: <${json.toPrettyString()}>")
                }
                BooleanValue(json.booleanValue())
            }

            is DateTimeType -> {
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid zoned date time: <${json.toPrettyString()}>")
                }
                try {
                    // ISO_ZONED_DATE_TIME needs an offset, and a bracketed zone id after it is
                    // optional. A text without an offset fails and is rethrown below.
                    val t = ZonedDateTime.parse(json.textValue(), DateTimeFormatter.ISO_ZONED_DATE_TIME)
                    DateTimeValue(t)
                } catch (e: DateTimeParseException) {
                    // Wrapping the parse error means callers only need to catch
                    // IllegalArgumentException for any malformed scalar.
                    throw IllegalArgumentException(e)
                }
            }

            is DurationType -> {
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid duration: <${json.toPrettyString()}>")
                }
                try {
                    // Duration.parse takes ISO-8601 duration text such as "PT1H30M", which gives
                    // 90 minutes.
                    val d = Duration.parse(json.textValue())
                    DurationValue(d)
                } catch (e: DateTimeParseException) {
                    throw IllegalArgumentException(e)
                }
            }

            is EnumType -> {
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid enum: <${json.toPrettyString()}>")
                }
                val value = json.textValue()
                // Only names listed in the type's variants are accepted. Any other string is
                // rejected before an EnumValue is built.
                if (!type.variants.contains(value)) {
                    throw IllegalArgumentException("invalid enum value for ${type.name}: <$value>")
                }
                EnumValue(ProtoRef(type), value)
            }

            is LocalDateType -> {
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid local date: <${json.toPrettyString()}>")
                }
                try {
                    // ISO_DATE also accepts a date followed by an offset. LocalDate.parse keeps
                    // only the date part, so the offset is dropped without error.
                    val d = LocalDate.parse(json.textValue(), DateTimeFormatter.ISO_DATE)
                    LocalDateValue(d)
                } catch (e: DateTimeParseException) {
                    throw IllegalArgumentException(e)
                }
            }

            is NumberType -> {
                // Integer and floating JSON numbers are both accepted, but a number given as a
                // JSON string is rejected.
                if (json !is NumericNode) {
                    throw IllegalArgumentException("not a valid number: <${json.toPrettyString()}")
                }
                // decimalValue turns the numeric node into a BigDecimal, so integer inputs keep
                // every digit.
                NumberValue(json.decimalValue())
            }

            is PartyType -> {
                if (json !is ObjectNode) {
                    throw IllegalArgumentException("not a valid party: <${json.toPrettyString()}>")
                }
                // Only "claims" is read from the party object, and any other fields are ignored.
                if (!json.has("claims")) {
                    throw IllegalArgumentException("party without claims: <${json.toPrettyString()}>")
                }
                PartyValue(parseClaims(json.get("claims")))
            }

            is PeriodType -> {
                if (json !is ObjectNode) {
                    throw IllegalArgumentException("not a valid period: <${json.toPrettyString()}>")
                }
                // All four fields are required even when zero, and each must be a JSON number as
                // checked below.
                if (!json.has("days")) {
                    throw IllegalArgumentException("period without days: <${json.toPrettyString()}>")
                }
                if (!json.has("weeks")) {
                    throw IllegalArgumentException("period without weeks: <${json.toPrettyString()}>")
                }
                if (!json.has("months")) {
                    throw IllegalArgumentException("period without months: <${json.toPrettyString()}>")
                }
                if (!json.has("years")) {
                    throw IllegalArgumentException("period without years: <${json.toPrettyString()}>")
                }
                if (json["days"] !is NumericNode) {
                    throw IllegalArgumentException("invalid days: <${json.toPrettyString()}>")
                }
                if (json["weeks"] !is NumericNode) {
                    throw IllegalArgumentException("invalid weeks: <${json.toPrettyString()}>")
                }
                if (json["months"] !is NumericNode) {
                    throw IllegalArgumentException("invalid months: <${json.toPrettyString()}>")
                }
                if (json["years"] !is NumericNode) {
                    throw IllegalArgumentException("invalid years: <${json.toPrettyString()}>")
                }
                // Period has no weeks field, so weeks are folded into days. For example, days 3,
                // weeks 2, months 1 and years 0 give P1M17D. longValue truncates fractions, so 1.5
                // becomes 1. A total outside the int range makes Period throw ArithmeticException.
                val period = Period.ZERO
                    .plusDays(json["days"].longValue())
                    .plusDays(json["weeks"].longValue() * 7)
                    .plusMonths(json["months"].longValue())
                    .plusYears(json["years"].longValue())
                PeriodValue(period)
            }

            is IdentifierType -> {
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid identifier: <${json.toPrettyString()}>")
                }
                // UUID.fromString rejects malformed text with IllegalArgumentException. Storing
                // uuid.toString() instead of the input keeps identifiers in canonical lowercase
                // form.
                val uuid = UUID.fromString(json.textValue())
                IdentifierValue(type.typeInstanceRef(), TextValue(uuid.toString()))
            }

            is SymbolType -> {
                if (json !is NumericNode) {
                    throw IllegalArgumentException("not a valid symbol: <${json.toPrettyString()}>")
                }
                // A symbol is read as a plain number. The type's first type argument is stored as
                // given, without resolving, so the type must have at least one type argument.
                SymbolValue(NumberValue(json.decimalValue()), type.typeArguments[0])
            }

            is TextType -> {
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid text: <${json.toPrettyString()}>")
                }
                TextValue(json.textValue())
            }

            is ListType -> {
                if (json !is ArrayNode) {
                    throw IllegalArgumentException("not a valid list: <${json.toPrettyString()}>")
                }
                // Elements are decoded in array order against the resolved element type, and the
                // first bad element aborts the whole list.
                ListValue(json.map {
                    deserialize(it, type.typeArguments[0].resolved)
                })
            }

            is SetType -> {
                if (json !is ArrayNode) {
                    throw IllegalArgumentException("not a valid set: <${json.toPrettyString()}>")
                }
                val values = json.map {
                    deserialize(it, type.typeArguments[0].resolved)
                }
                // LinkedHashSet keeps first-seen order and drops elements that are equal as
                // Values. For example, [1, 1, 2] becomes a two-element set.
                SetValue(LinkedHashSet(values))
            }

            is MapType -> {
                // If we have a map from string to something we encode as object but otherwise just an array.
                if (type.typeArguments[0] == TypeRef.textValue) {
                    if (json !is ObjectNode) {
                        throw IllegalArgumentException("not a valid map: <${json.toPrettyString()}>")
                    }
                    // Each JSON field name becomes a TextValue key. toMap keeps the field order,
                    // and the LinkedHashMap copy keeps that order in the MapValue.
                    MapValue(
                        LinkedHashMap(
                            json.fields().asSequence().map {
                                TextValue(it.key) to deserialize(
                                    it.value,
                                    type.typeArguments[1].resolved,
                                )
                            }.toMap(),
                        ),
                    )
                } else {
                    if (json !is ArrayNode) {
                        throw IllegalArgumentException("not a valid map: <${json.toPrettyString()}>")
                    }
                    // Non-text keys come as an array of pair objects, for example [{"first": 1,
                    // "second": "a"}]. If two entries decode to equal keys, toMap keeps the later
                    // value.
                    MapValue(
                        LinkedHashMap(
                            json.map {
                                if (it !is ObjectNode) {
                                    throw IllegalArgumentException("not a valid map entry: <${it.toPrettyString()}>")
                                }
                                if (!it.has("first")) {
                                    throw IllegalArgumentException("missing 'first' in map entry: <${it.toPrettyString()}>")
                                }
                                if (!it.has("second")) {
                                    throw IllegalArgumentException("missing 'second' in map entry: <${it.toPrettyString()}>")
                                }
                                deserialize(
                                    it["first"],
                                    type.typeArguments[0].resolved,
                                ) to deserialize(it["second"], type.typeArguments[1].resolved)
                            }.toMap(),
                        ),
                    )
                }
            }

            is StructType -> {
                if (json !is ObjectNode) {
                    throw IllegalArgumentException("not a valid struct: <${json.toPrettyString()}>")
                }
                // Only declared members are read, so extra JSON fields are ignored. has() is true
                // for an explicit null, so an optional member must still be present, and a null
                // value then decodes to none.
                val slots = type.members.associate {
                    if (!json.has(it.name)) {
                        throw IllegalArgumentException("missing struct field ${it.name}: <${json.toPrettyString()}")
                    }
                    it.name to deserialize(json.get(it.name), it.type.resolved) // type shadow
                }
                StructValue(type.typeInstanceRef(), slots)
            }

            is UnionType -> {
                // For Optional, a JSON null gives none. Any other node is decoded against the
                // first type argument of the member type whose id starts with "/lang/core/Some".
                // For example, 5 for an Optional of Number gives some(NumberValue(5)).
                if (type.typeId == "/lang/core/Optional" && json is NullNode) {
                    none
                } else if (type.typeId == "/lang/core/Optional") {
                    type.types.first { it.typeId.startsWith("/lang/core/Some") }.let {
                        some(deserialize(json, it.resolved.typeArguments[0].resolved))
                    }
                } else if (type.typeId == "/lang/core/NotifyResult" && json.has("type") && json.get("type").textValue() == "failure") {
                    notifyFailure
                } else if (type.typeId == "/lang/core/NotifyResult") {
                    // A missing "value" becomes a JSON null, so a success payload whose type
                    // accepts null, such as Unit or Optional, still decodes.
                    val value = if (json.has("value")) json.get("value") else NullNode.instance
                    type.types.first { it.typeId.startsWith("/lang/core/NotifySuccess") }.let {
                        notifySuccess(
                            deserialize(value, it.resolved.typeArguments[0].resolved),
                        )
                    }
                } else {
                    // Other unions use a tagged object {"type": tag, "value": payload}, and the
                    // payload is decoded with the type the tag picks.
                    if (json !is ObjectNode) {
                        throw IllegalArgumentException("not a valid union: <${json.toPrettyString()}>")
                    }
                    if (!json.has("type")) {
                        throw IllegalArgumentException("union without type: <${json.toPrettyString()}>")
                    }
                    if (!json.has("value")) {
                        throw IllegalArgumentException("union without value: <${json.toPrettyString()}>")
                    }
                    // The tag is looked up in the map that enumVariantMap returns for this union.
                    // An unknown tag throws ElementTypeRuntimeErrorException, which lists the
                    // allowed keys in its message.
                    val unionType = json.get("type").textValue()
                    val allowedTypes = type.enumVariantMap()
                    val inner = allowedTypes[unionType]
                        ?: throw ElementTypeRuntimeErrorException(
                            type.toDisplayString(),
                            unionType,
                            "Union ${allowedTypes.keys}",
                        )
                    deserialize(json.get("value"), inner.resolved)
                }
            }

            is MetaType -> deserialize(json, type.type)
            is ProtocolType -> {
                // A protocol reference is its UUID as text. The referenced protocol type comes
                // from the requested type, not from the JSON.
                if (json !is TextNode) {
                    throw IllegalArgumentException("not a valid protocol reference: <${json.toPrettyString()}>")
                }
                ProtocolReferenceValue(ProtocolId(UUID.fromString(json.asText())), ProtoRef(type))
            }

            is UnitType -> UnitValue
            is ActionType,
            is AnyType,
            is BuiltinReferenceType,
            is DisjointType,
            is FunctionType,
            is GenericType,
            is NameType,
            is NotificationType,
            is LegacyOptionType,
            is StateType,
            is StatesType,
            is TestType,
            is UnknownType,
            -> unsupported(type)
        }
    }

    /**
     * Claims are a JSON object that maps each claim name to an array of strings. An empty object
     * gives empty claims, and repeated strings in one array are merged by toSet. Every error
     * message prints the whole claims object, not just the bad entry.
     */
    private fun parseClaims(json: JsonNode): Claims {
        if (json !is ObjectNode) {
            throw IllegalArgumentException("not a valid claim set: <${json.toPrettyString()}>")
        }
        val claims = mutableMapOf<String, Set<String>>()
        for (claimKey in json.fieldNames()) {
            val jsonClaimSet = json[claimKey]
            if (jsonClaimSet !is ArrayNode) {
                throw IllegalArgumentException("not a valid claim set: <${json.toPrettyString()}>")
            }
            claims[claimKey] = jsonClaimSet.map { jsonClaim ->
                if (jsonClaim !is TextNode) {
                    throw IllegalArgumentException("not a valid claim value: <${json.toPrettyString()}>")
                }
                (jsonClaim.textValue())
            }.toSet()
        }
        return Claims(claims)
    }
}

/**
 * error throws IllegalStateException, which lets callers tell a type with no JSON form apart from
 * bad input, reported as IllegalArgumentException. The Nothing return type lets the call stand as
 * a branch value in deserialize's when.
 */
fun unsupported(t: Type): Nothing = error("unsupported type: $t")
