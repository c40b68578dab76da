/*
 * Turns types from the com.valrenia.npl.lang model into OpenAPI schema objects. inlineSchema
 * builds the schema placed wherever a value appears: either a primitive schema with a format, or a
 * bare $ref into "#/components/schemas/". namedSchemas, protocolSchemas and defaultSchemas build
 * the component entries those references point to. The two sides must agree on names from
 * SchemaNameBuilder. For example, a map keyed by a non-text type is inlined as an array of
 * references to pairName(args), and mapSchemas registers a component under that same pairName. The
 * builder keeps no state of its own between calls and builds new schema objects on each call.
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
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PeriodType
import com.valrenia.npl.lang.ProtocolId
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
import com.valrenia.npl.party.assignment.models.PartyAssignmentRules
import com.valrenia.platform.nplapi.ApiConfiguration
import com.valrenia.platform.nplapi.enumVariantMap
import com.valrenia.platform.nplapi.hasStates
import com.valrenia.platform.nplapi.isExposedAction
import com.valrenia.platform.nplapi.isExposedField
import com.valrenia.platform.nplapi.isExposedProtocol
import com.valrenia.platform.nplapi.isUnsupportedType
import com.valrenia.platform.nplapi.stateNames

import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.DateSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MapSchema
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.media.UUIDSchema

import java.util.UUID

/**
 * configuration supplies the base URI used to resolve example links. schemaNameBuilder supplies
 * every component name, and pathNameBuilder supplies the action and pagination paths used in those
 * examples.
 */
@Suppress("TooManyFunctions", "LargeClass")
class SchemaBuilder(
    private val configuration: ApiConfiguration,
    private val schemaNameBuilder: SchemaNameBuilder,
    private val pathNameBuilder: PathNameBuilder,
) {
    /**
     * Named language types are referenced by component name instead of being expanded, so each one
     * is described once in the document. This covers enums, identifiers, parties, periods,
     * protocols, and structs and unions without type arguments. MetaType is unwrapped recursively,
     * so a meta type gets the same schema as the type it wraps.
     */
    fun inlineSchema(t: Type): Schema<*> = when (t) {
        is ActionType -> unexpected(t)
        is AnyType -> unexpected(t)
        is BlobType -> blobSchema()
        is BooleanType -> BooleanSchema()
        is BuiltinReferenceType -> unexpected(t)
        is DateTimeType -> dateTimeSchema()
        is DisjointType -> unexpected(t)
        is DurationType -> durationSchema()
        is EnumType -> referenceSchema(schemaNameBuilder.name(t))
        is FunctionType -> unsupported(t)
        is GenericType -> unexpected(t)
        is IdentifierType -> referenceSchema(schemaNameBuilder.name(t))
        is LocalDateType -> DateSchema()
        is MetaType -> inlineSchema(t.type)
        is NameType -> unexpected(t)
        is NotificationType -> unsupported(t)
        is NumberType -> NumberSchema()
        is LegacyOptionType -> unsupported(t)
        is PartyType -> referenceSchema(schemaNameBuilder.name(t))
        is PeriodType -> referenceSchema(schemaNameBuilder.name(t))
        is ProtocolType -> referenceSchema(schemaNameBuilder.protocolRefName(t))
        is StateType -> unexpected(t)
        is StatesType -> unexpected(t)
        is StructType -> when (t.name) {
            "/lang/collection/IndexedElement" -> indexedElementSchema(t.typeArguments)
            "/lang/collection/Pair" -> pairReferenceSchema(t.typeArguments)
            "/lang/core/NotifySuccess", "/lang/core/NotifyFailure" -> notificationSchema(t)
            else -> {
                // Only the three built-in struct names above take type arguments here. Any other
                // generic struct goes through unsupported before a reference is built for it.
                if (t.typeArguments.isNotEmpty()) {
                    unsupported(t)
                }
                referenceSchema(schemaNameBuilder.name(t))
            }
        }
        is SymbolType -> NumberSchema()
        is TextType -> StringSchema()
        is TestType -> unsupported(t)
        is UnionType -> when (t.name) {
            "/lang/core/Optional" -> optionalSchema(t.typeArguments)
            "/lang/core/NotifyResult" -> notificationSchema(t)
            else -> {
                // Optional and NotifyResult are the only generic unions handled above; any other
                // union with type arguments goes through unsupported first.
                if (t.typeArguments.isNotEmpty()) {
                    unsupported(t)
                }
                referenceSchema(schemaNameBuilder.name(t))
            }
        }
        is UnitType -> unitSchema()
        is UnknownType -> unexpected(t)
        is ListType -> listSchema(t.typeArguments)
        is MapType -> {
            // Both arguments are indexed below, so a map with fewer or more than two arguments is
            // rejected before any lookup.
            if (t.typeArguments.size != 2) {
                throw IllegalStateException("Expected two type arguments but got: $t")
            }
            // Text-keyed maps become JSON objects, all other maps become arrays of pairs
            val keyType = t.typeArguments[0].resolved
            // TextType is compared by equality with the resolved key type. Map<Text, Number>
            // becomes an object whose additionalProperties is a number schema. Map<Number, Text>
            // becomes an array whose items reference the pair component that mapSchemas registers
            // for the same two arguments.
            if (keyType == TextType) {
                MapSchema().additionalProperties(inlineSchema(t.typeArguments[1].resolved))
            } else {
                // Exactly the two arguments are passed, so the size check in pairReferenceSchema
                // always holds on this path.
                ArraySchema().items(pairReferenceSchema(listOf(t.typeArguments[0], t.typeArguments[1])))
            }
        }
        is SetType -> listSchema(t.typeArguments)
    }

    /**
     * Returns the component entries for one named type, keyed by the same name inlineSchema uses
     * in its reference. A map is returned because MapType contributes zero or one entry, while
     * every other supported branch contributes exactly one.
     */
    fun namedSchemas(t: Type): Map<String, Schema<*>> = when (t) {
        is ActionType -> unexpected(t)
        is AnyType -> unexpected(t)
        is BlobType -> unexpected(t)
        is BooleanType -> unexpected(t)
        is BuiltinReferenceType -> unexpected(t)
        is DateTimeType -> unexpected(t)
        is DisjointType -> unexpected(t)
        is DurationType -> unexpected(t)
        is FunctionType -> unexpected(t)
        is GenericType -> unexpected(t)
        is IdentifierType -> mapOf(schemaNameBuilder.name(t) to identifierSchema())
        is EnumType -> mapOf(schemaNameBuilder.name(t) to enumSchema(t.variants))
        is LocalDateType -> unexpected(t)
        is MetaType -> unexpected(t)
        is NameType -> unexpected(t)
        is NotificationType -> unexpected(t)
        is NumberType -> unexpected(t)
        is LegacyOptionType -> unexpected(t)
        is ProtocolType -> mapOf(schemaNameBuilder.protocolRefName(t) to protocolReferenceSchema())
        is PartyType -> unexpected(t)
        is PeriodType -> unexpected(t)
        is StateType -> unexpected(t)
        is StatesType -> unexpected(t)
        is StructType -> mapOf(schemaNameBuilder.name(t) to structSchema(t))
        is SymbolType -> unexpected(t)
        is TextType -> unexpected(t)
        is TestType -> unexpected(t)
        is UnionType -> {
            // NotifyResult gets its own success/failure shape instead of the generic type/value
            // union shape.
            val schema = when (t.name) {
                "/lang/core/NotifyResult" -> notifyResultSchema(t)
                else -> unionSchema(t)
            }
            mapOf(schemaNameBuilder.name(t) to schema)
        }
        is UnitType -> unexpected(t)
        is UnknownType -> unexpected(t)
        is ListType -> unexpected(t)
        is MapType -> mapSchemas(t.typeArguments)
        is SetType -> unexpected(t)
    }

    /**
     * Collects every component for one protocol: the instance, its parties, its action links and
     * its list page. The create body, the states enum and one command body per exposed action with
     * parameters are added only when they apply. When rules are given, parties assigned by a
     * construction rule are left out of the parties schema, and therefore out of the create body
     * as well.
     */
    fun protocolSchemas(t: ProtocolType, rules: PartyAssignmentRules? = null): Map<String, Schema<*>> {
        // Uses the same exposure filter as protocolActionsSchema, so command bodies exist only for
        // actions that also appear as links.
        val actions = t.actions.filter { it.isExposedAction() }
        val schemas = mutableMapOf(
            schemaNameBuilder.name(t) to protocolFullSchema(t),
            schemaNameBuilder.protocolPartiesName(t) to protocolPartiesSchema(t, rules),
            schemaNameBuilder.protocolActionsName(t) to protocolActionsSchema(t),
            schemaNameBuilder.protocolListName(t) to protocolListSchema(t),
        )
        // Only exposed protocols get a create body component.
        if (t.isExposedProtocol()) {
            schemas[schemaNameBuilder.protocolCreateName(t)] = constructorSchema(t)
        }
        // protocolFullSchema adds "@state" under the same hasStates condition, so the reference it
        // emits always has a matching component.
        if (t.hasStates()) {
            schemas[schemaNameBuilder.protocolStatesName(t)] = protocolStatesSchema(t)
        }
        actions.forEach {
            // An action may be wrapped in a MetaType. A wrapped non-action fails the cast, and any
            // other type raises IllegalStateException. protocolActionsSchema repeats this same
            // unwrapping.
            val action = it.type.actualType.let { resolvedType ->
                when (resolvedType) {
                    is ActionType -> resolvedType
                    is MetaType -> resolvedType.type as ActionType
                    else -> throw IllegalStateException("Unexpected action type: $resolvedType")
                }
            }
            // Actions with no parameters get no body component, so nothing may reference a command
            // name for them.
            if (action.parameters.isNotEmpty()) {
                schemas[schemaNameBuilder.protocolActionName(t, action)] = commandSchema(action.parameters)
            }
        }
        return schemas
    }

    /**
     * These components exist regardless of which protocols are present. Every party reference,
     * from inlineSchema and from protocolPartiesSchema, points at the PartyType name registered
     * here, and period references likewise point at the PeriodType name.
     */
    fun defaultSchemas(): Map<String, Schema<*>> = mapOf(
        schemaNameBuilder.name(PartyType) to partySchema(),
        schemaNameBuilder.name(PeriodType) to periodSchema(),
        "_Error" to exceptionSchema(),
    )

    /**
     * Builds a schema holding only $ref; for example, "Foo" becomes "#/components/schemas/Foo".
     * optionalSchema checks that $ref is non-null to recognise results of this method.
     */
    fun referenceSchema(referencedName: String): Schema<*> = Schema<Any>().`$ref`("#/components/schemas/$referencedName")

    /**
     * The OpenAPI "byte" format marks a base64-encoded string.
     */
    private fun blobSchema(): Schema<*> = StringSchema().format("byte")

    /**
     * Uses a custom format instead of OpenAPI's date-time. The example carries both an offset and
     * a bracketed zone identifier.
     */
    private fun dateTimeSchema(): Schema<*> = StringSchema()
        .format("zoned-date-time")
        .example("2006-01-02T15:04:05.999+01:00[Europe/Zurich]")

    private fun durationSchema(): Schema<*> = StringSchema().format("duration")

    private fun uriSchema(): Schema<*> = StringSchema().format("uri")

    /**
     * A party is an object whose only property, "claims", is required.
     */
    private fun partySchema(): Schema<*> {
        val schema = ObjectSchema()
        schema.required = listOf("claims")
        schema.properties = mapOf("claims" to claimsSchema())
        schema.example = mapOf("claims" to mapOf("preferred_email" to listOf("john.doe@example.com")))
        return schema
    }

    /**
     * Any claim name may appear, and each maps to an array of strings.
     */
    private fun claimsSchema(): Schema<*> = ObjectSchema().additionalProperties(
        Schema<Any?>()
            .type("array")
            .items(
                StringSchema(),
            ),
    )

    /**
     * All four parts are required integers. Calling format(null) clears the int32 format that
     * IntegerSchema sets by default, leaving an unbounded integer.
     */
    private fun periodSchema(): Schema<*> {
        val schema = ObjectSchema()
        schema.required = listOf("days", "weeks", "months", "years")
        schema.properties = mapOf(
            "days" to IntegerSchema().format(null),
            "weeks" to IntegerSchema().format(null),
            "months" to IntegerSchema().format(null),
            "years" to IntegerSchema().format(null),
        )
        return schema
    }

    /**
     * Builds the read-only shape of a stored instance: the "@"-prefixed metadata plus exposed
     * fields. A field whose resolved type is unsupported is dropped here instead of reaching
     * inlineSchema. On a key clash in the map sums, the later map wins.
     */
    private fun protocolFullSchema(t: ProtocolType): Schema<*> {
        val defaultProperties = mapOf(
            "@id" to UUIDSchema(),
            "@parties" to referenceSchema(schemaNameBuilder.protocolPartiesName(t)),
            "@actions" to referenceSchema(schemaNameBuilder.protocolActionsName(t)),
        )
        val stateProperties = if (t.hasStates()) {
            mapOf("@state" to referenceSchema(schemaNameBuilder.protocolStatesName(t)))
        } else {
            mapOf()
        }
        val fieldProperties = t.fields
            .filter { it.isExposedField() }
            .filterNot { it.type.resolved.isUnsupportedType() }
            .associate { it.name to inlineSchema(it.type.resolved) }

        val allProperties = defaultProperties + stateProperties + fieldProperties

        val schema = ObjectSchema().readOnly(true)
        // Every property is required, including each exposed field and "@state" when present.
        schema.required = allProperties.keys.toList()
        schema.properties = allProperties
        return schema
    }

    /**
     * Returns the names of parties whose rule set has a construction rule, with each key converted
     * through toString.
     */
    private fun getConstructedParties(rules: PartyAssignmentRules): List<String> =
        rules.partyRuleSetMap.filterValues { it.hasAConstructionRule() }.keys.map { it.toString() }

    @Suppress("MagicNumber")
    private fun protocolPartiesSchema(t: ProtocolType, rules: PartyAssignmentRules?): Schema<*> {
        val schema = ObjectSchema()
        // Without rules, no party is excluded and every protocol party is required.
        val constructedParties = when (rules) {
            null -> listOf<String>()
            else -> getConstructedParties(rules)
        }
        // Subtracting the lists removes every occurrence of each constructed name. For example,
        // with parties [issuer, payee] where payee has a construction rule, both required and
        // properties hold only issuer. Constructed parties are omitted entirely, not merely made
        // optional.
        val requiredParties = t.parties - constructedParties
        schema.required = requiredParties
        schema.properties = requiredParties.associateWith { referenceSchema(schemaNameBuilder.name(PartyType)) }
        return schema
    }

    /**
     * A string enum whose allowed values are the protocol's state names.
     */
    private fun protocolStatesSchema(t: ProtocolType): Schema<*> = StringSchema().apply {
        setEnum(t.stateNames())
    }

    /**
     * Maps each exposed action's simple name to an example URI for that action on a fixed sample
     * instance. No required list is set, so clients must accept any link being absent.
     */
    private fun protocolActionsSchema(t: ProtocolType): Schema<*> {
        val schema = ObjectSchema()
        schema.properties = t.actions
            .filter { it.isExposedAction() }
            .associate {
                val action = it.type.actualType.let { resolvedType ->
                    when (resolvedType) {
                        is ActionType -> resolvedType
                        is MetaType -> resolvedType.type as ActionType
                        else -> throw IllegalStateException("Unexpected action type: $resolvedType")
                    }
                }
                // EXAMPLE_PROTOCOL_ID fills the instance position so the example path is the same
                // across generations.
                val path = pathNameBuilder.specificActionPath(t, action, EXAMPLE_PROTOCOL_ID)
                action.simpleName() to uriSchema().example(configuration.baseURI.resolve(path))
            }
        return schema
    }

    @Suppress("MagicNumber")
    private fun protocolListSchema(t: ProtocolType): Schema<*> {
        val schema = ObjectSchema()
        schema.required = listOf("items")
        schema.properties = mapOf(
            "@prev" to uriSchema()
                .example(configuration.baseURI.resolve(pathNameBuilder.paginationPath(t, 1, 10))),
            "@next" to uriSchema()
                .example(configuration.baseURI.resolve(pathNameBuilder.paginationPath(t, 3, 10))),
            "items" to ArraySchema().items(referenceSchema(schemaNameBuilder.name(t))),
            "page" to IntegerSchema().format(null),
            "totalItems" to
                IntegerSchema().description(
                    "Total number of accessible protocol instances. Only included if the " +
                        "`includeCount` query parameter was set.",
                ).format(null).nullable(true),
            "totalPages" to
                IntegerSchema().description(
                    "Total number of accessible pages. Only included if the `includeCount` query " +
                        "parameter was set.",
                ).format(null).nullable(true),
        )
        return schema
    }

    private fun constructorSchema(t: ProtocolType): Schema<*> {
        val schema = ObjectSchema()
        schema.required = t.parameters.map { it.name } + listOf("@parties")
        schema.properties = t.parameters.associate { it.name to inlineSchema(it.type.resolved) } +
            mapOf(
                "@parties" to referenceSchema(schemaNameBuilder.protocolPartiesName(t)),
            )
        return schema
    }

    /**
     * Every parameter is required. An Optional parameter is still required but becomes nullable
     * through optionalSchema, so a client must send the key, possibly with null.
     */
    private fun commandSchema(parameters: List<Parameter>): Schema<*> {
        val schema = ObjectSchema()
        schema.required = parameters.map { it.name }
        schema.properties = parameters.associate { it.name to inlineSchema(it.type.resolved) }
        return schema
    }

    /**
     * A protocol reference is carried as a bare UUID under the name from protocolRefName.
     */
    private fun protocolReferenceSchema(): Schema<*> = UUIDSchema()

    /**
     * inlineSchema(TextType) returns a new StringSchema, so setting the example here affects no
     * other schema.
     */
    private fun identifierSchema(): Schema<*> = inlineSchema(TextType).example(EXAMPLE_IDENTIFIER_ID)

    @Suppress("MagicNumber")
    private fun unionSchema(t: UnionType): Schema<*> {
        val schema = ObjectSchema()
        schema.required = listOf("type", "value")
        schema.properties = mapOf(
            "type" to enumSchema(t.enumVariantMap().keys.toList()),
            "value" to ComposedSchema().oneOf(t.types.map { inlineSchema(it.resolved) }),
        )
        return schema
    }

    @Suppress("MagicNumber")
    private fun notifyResultSchema(t: UnionType): Schema<*> {
        val schema = ObjectSchema()
        schema.required = listOf("type")
        schema.properties = mapOf(
            "type" to enumSchema(listOf("success", "failure")),
            "value" to inlineSchema(t.typeArguments[0].resolved),
        )
        return schema
    }

    /**
     * required comes from memberNames() and properties from members. Both come from the same
     * struct, so every described member is required.
     */
    private fun structSchema(t: StructType): Schema<*> {
        val schema = ObjectSchema()
        schema.required = t.memberNames()
        schema.properties = t.members.associate { it.name to inlineSchema(it.type.resolved) }
        return schema
    }

    /**
     * A string schema restricted to the given names, in the given order.
     */
    private fun enumSchema(variants: List<String>): Schema<*> = StringSchema()._enum(variants)

    @Suppress("MagicNumber")
    private fun indexedElementSchema(typeArguments: List<TypeInstanceRef>): Schema<*> {
        if (typeArguments.size != 1) {
            throw IllegalStateException("Expected one type argument but got: $typeArguments")
        }
        val schema = ObjectSchema()
        schema.required = listOf("element", "index")
        schema.properties = mapOf(
            "element" to inlineSchema(typeArguments[0].resolved),
            "index" to IntegerSchema().format(null),
        )
        return schema
    }

    /**
     * Optional<T> is expressed by marking the schema nullable, not by a wrapper type. Because
     * OpenAPI 3.0 ignores keywords placed beside $ref, a reference is wrapped in allOf and the
     * wrapper carries nullable. For example, Optional<Text> gives a nullable string, while
     * Optional of a struct gives a nullable allOf holding the struct's $ref.
     */
    private fun optionalSchema(typeArguments: List<TypeInstanceRef>): Schema<*> {
        if (typeArguments.size != 1) {
            throw IllegalStateException("Expected one type argument but got: $typeArguments")
        }
        val underlying = inlineSchema(typeArguments[0].resolved)
        return if (underlying.`$ref` != null) {
            ComposedSchema().allOf(listOf(underlying)).nullable(true)
        } else {
            underlying.nullable(true)
        }
    }

    /**
     * Only a reference is built here. The component comes from namedSchemas: NotifyResult takes
     * the union branch, and NotifySuccess and NotifyFailure, being StructTypes, take structSchema.
     */
    private fun notificationSchema(t: Type): Schema<*> = referenceSchema(schemaNameBuilder.name(t))

    /**
     * Used for both ListType and SetType, and no uniqueItems flag is set, so sets and lists
     * produce the same array schema.
     */
    private fun listSchema(typeArguments: List<TypeInstanceRef>): Schema<*> {
        if (typeArguments.size != 1) {
            throw IllegalStateException("Expected one type argument but got: $typeArguments")
        }
        return ArraySchema().items(inlineSchema(typeArguments[0].resolved))
    }

    /**
     * Text-keyed maps are inlined as JSON objects and need no component, so the result is empty.
     * Any other key type registers the pair component that inlineSchema's array items reference,
     * under the same pairName.
     */
    private fun mapSchemas(typeArguments: List<TypeInstanceRef>): Map<String, Schema<*>> {
        if (typeArguments.size != 2) {
            throw IllegalStateException("Expected two type arguments but got $typeArguments")
        }
        val keyType = typeArguments[0].resolved
        return if (keyType == TextType) {
            mapOf()
        } else {
            mapOf(schemaNameBuilder.pairName(typeArguments) to pairSchema(typeArguments))
        }
    }

    @Suppress("MagicNumber")
    private fun pairSchema(typeArguments: List<TypeInstanceRef>): Schema<*> {
        if (typeArguments.size != 2) {
            throw IllegalStateException("Expected two type arguments but got: $typeArguments")
        }
        val schema = ObjectSchema()
        schema.required = listOf("first", "second")
        schema.properties = mapOf(
            "first" to inlineSchema(typeArguments[0].resolved),
            "second" to inlineSchema(typeArguments[1].resolved),
        )
        return schema
    }

    /**
     * Checks the arity and builds a reference only. Both Pair structs and non-text-keyed maps are
     * routed through here.
     */
    private fun pairReferenceSchema(typeArguments: List<TypeInstanceRef>): Schema<*> {
        if (typeArguments.size != 2) {
            throw IllegalStateException("Expected two type arguments but got: $typeArguments")
        }
        return referenceSchema(schemaNameBuilder.pairName(typeArguments))
    }

    /**
     * Builds the "_Error" body. No required list is set, so every property is optional, and
     * nullable marks the ones that may also be null. "origin" is a nested nullable object, and
     * "clientStackTrace" is a nullable array of frames with an optional protocol id and a nested
     * location.
     */
    private fun exceptionSchema(): Schema<*> {
        val schema = ObjectSchema()

        schema.addProperty("errorType", StringSchema())

        schema.addProperty("id", UUIDSchema())
        schema.addProperty("idType", StringSchema())
        schema.addProperty("message", StringSchema())
        schema.addProperty("error", StringSchema().nullable(true))

        val originSchema = ObjectSchema().nullable(true)
        originSchema.addProperty("value", StringSchema())
        originSchema.addProperty("code", IntegerSchema())
        originSchema.addProperty("originType", StringSchema())
        originSchema.addProperty("id", StringSchema())
        originSchema.addProperty("message", StringSchema())
        schema.addProperty("origin", originSchema)

        schema.addProperty("stackTrace", StringSchema().nullable(true))

        val clientStackTraceItem = ObjectSchema().nullable(true)
        clientStackTraceItem.addProperty("name", StringSchema())
        clientStackTraceItem.addProperty("protocolId", UUIDSchema().nullable(true))
        clientStackTraceItem.addProperty("elementType", StringSchema())
        clientStackTraceItem.addProperty(
            "location",
            ObjectSchema().apply {
                addProperty("file", StringSchema())
                addProperty("line", IntegerSchema())
                addProperty(
                    "sourceRef",
                    ObjectSchema().nullable(true).apply {
                        addProperty("path", StringSchema())
                        addProperty("commit", StringSchema())
                    },
                )
            },
        )
        // Both the array and each of its items are nullable.
        val clientStackTraceSchema = ArraySchema().nullable(true).items(clientStackTraceItem)
        schema.addProperty("clientStackTrace", clientStackTraceSchema)

        return schema
    }

    /**
     * Fixed example identifiers keep the generated examples identical across runs.
     */
    companion object {
        val EXAMPLE_PROTOCOL_ID: ProtocolId = ProtocolId.fromString("1ee39a43-8e4e-4b3b-8f1f-1e11ad495436")
        val EXAMPLE_IDENTIFIER_ID: UUID = UUID.fromString("9b7e1ae9-b7c4-4922-8598-3957d1bd7d06")

        @Suppress("MagicNumber")
        fun unitSchema(): ObjectSchema {
            val schema = ObjectSchema()
            schema.description = "Unit"
            schema.additionalProperties = false
            schema.nullable = false
            return schema
        }
    }
}
