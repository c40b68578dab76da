/*
 * Top-level factory functions that build API model objects by calling each model's no-argument
 * constructor and assigning every parameter to a property inside apply, so a populated instance
 * comes back from one expression. Most functions share their model's name, so calls read like
 * constructor calls. Kotlin overload resolution picks the function when arguments are passed and
 * the real constructor when none are, which is how each body can call its own class name without
 * recursing. The functions are independent and keep no shared state.
 */
package com.valrenia.platform.engine.values

import com.valrenia.dpl.lang.ElementType
import com.valrenia.platform.api.models.ApiAction
import com.valrenia.platform.api.models.ApiAgent
import com.valrenia.platform.api.models.ApiAmountValue
import com.valrenia.platform.api.models.ApiBlobValue
import com.valrenia.platform.api.models.ApiBooleanValue
import com.valrenia.platform.api.models.ApiConstPrototype
import com.valrenia.platform.api.models.ApiDateTimeValue
import com.valrenia.platform.api.models.ApiDurationValue
import com.valrenia.platform.api.models.ApiEnumPrototype
import com.valrenia.platform.api.models.ApiEnumValue
import com.valrenia.platform.api.models.ApiEvent
import com.valrenia.platform.api.models.ApiExpression
import com.valrenia.platform.api.models.ApiHeartbeatPackageData
import com.valrenia.platform.api.models.ApiListValue
import com.valrenia.platform.api.models.ApiLocation
import com.valrenia.platform.api.models.ApiMapValue
import com.valrenia.platform.api.models.ApiMapValueAllOfValue
import com.valrenia.platform.api.models.ApiMessagePackageData
import com.valrenia.platform.api.models.ApiNamedArgument
import com.valrenia.platform.api.models.ApiNumberValue
import com.valrenia.platform.api.models.ApiOptionValue
import com.valrenia.platform.api.models.ApiPartyValue
import com.valrenia.platform.api.models.ApiPeriodValue
import com.valrenia.platform.api.models.ApiProtocolInstantiation
import com.valrenia.platform.api.models.ApiProtocolPrototype
import com.valrenia.platform.api.models.ApiProtocolReferenceValue
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.api.models.ApiPrototype
import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.api.models.ApiResultValue
import com.valrenia.platform.api.models.ApiSetValue
import com.valrenia.platform.api.models.ApiStructPrototype
import com.valrenia.platform.api.models.ApiStructValue
import com.valrenia.platform.api.models.ApiSuccessValue
import com.valrenia.platform.api.models.ApiSuspendContext
import com.valrenia.platform.api.models.ApiSuspendPackageData
import com.valrenia.platform.api.models.ApiTextValue
import com.valrenia.platform.api.models.ApiTimestamp
import com.valrenia.platform.api.models.ApiUnionPrototype
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.api.models.ApiValueResponse
import com.valrenia.platform.api.models.ApiVersionedProtocolState
import java.math.BigDecimal
import java.time.ZonedDateTime

fun ApiProtocolInstantiation(
    prototypeId: String,
    parties: List<ApiPartyValue>,
    arguments: List<ApiValue>,
) = ApiProtocolInstantiation().apply {
    this.prototypeId = prototypeId
    this.parties = parties
    this.arguments = arguments
}

/**
 * currentState is nullable and passed through as is, so a state with no current state name keeps
 * null. version and fields are stored unchanged alongside the party map keyed by name.
 */
fun ApiProtocolState(
    id: String,
    created: ZonedDateTime,
    prototypeId: String,
    parties: Map<String, ApiPartyValue>,
    currentState: String?,
    version: Long,
    fields: Map<String, ApiValue>,
) = ApiProtocolState().apply {
    this.id = id
    this.created = created
    this.prototypeId = prototypeId
    this.parties = parties
    this.currentState = currentState
    this.version = version
    this.fields = fields
}

/**
 * Struct arguments are named arguments, each pairing a field name with a type id. They are stored
 * in the order given.
 */
fun ApiStructPrototype(
    name: String,
    arguments: List<ApiNamedArgument>,
) = ApiStructPrototype().apply {
    this.name = name
    this.arguments = arguments
}

/**
 * A union is described only by its name and the list of member type names.
 */
fun ApiUnionPrototype(
    name: String,
    types: List<String>,
) = ApiUnionPrototype().apply {
    this.name = name
    this.types = types
}

fun ApiEnumPrototype(
    name: String,
    variants: List<String>,
) = ApiEnumPrototype().apply {
    this.name = name
    this.variants = variants
}

/**
 * Building block shared by struct, protocol and action prototypes.
 */
fun ApiNamedArgument(
    name: String,
    typeId: String,
) = ApiNamedArgument().apply {
    this.name = name
    this.typeId = typeId
}

/**
 * Parties and arguments both use ApiNamedArgument, so a party slot is described the same way as a
 * typed argument, by name plus type id.
 */
fun ApiProtocolPrototype(
    name: String,
    parties: List<ApiNamedArgument>,
    arguments: List<ApiNamedArgument>,
    actions: List<ApiAction>,
) = ApiProtocolPrototype().apply {
    this.name = name
    this.parties = parties
    this.arguments = arguments
    this.actions = actions
}

/**
 * returnType is a plain type name string.
 */
fun ApiAction(
    name: String,
    parties: List<ApiNamedArgument>,
    arguments: List<ApiNamedArgument>,
    returnType: String,
) = ApiAction().apply {
    this.name = name
    this.parties = parties
    this.arguments = arguments
    this.returnType = returnType
}

/**
 * Couples an action's result value with the transaction id and the protocol id/version pairs of
 * the states it produced.
 */
fun ApiValueResponse(
    result: ApiValue,
    transactionId: String,
    resultingStates: List<ApiVersionedProtocolState>,
) = ApiValueResponse().apply {
    this.result = result
    this.transactionId = transactionId
    this.resultingStates = resultingStates
}

fun ApiVersionedProtocolState(
    protocolId: String,
    version: Long,
) = ApiVersionedProtocolState().apply {
    this.protocolId = protocolId
    this.version = version
}

fun ApiPrototypePackageData(id: Long, prototype: ApiPrototype) =
    ApiPrototypePackageData().apply {
        this.id = id
        this.prototype = prototype
    }

/**
 * The correlationId parameter is written to the transactionId property, so callers pass what
 * becomes the transaction id under a different name.
 */
fun ApiProtocolStatePackageData(id: Long, correlationId: String, payload: ApiProtocolState) =
    ApiProtocolStatePackageData().apply {
        this.id = id
        this.transactionId = correlationId
        this.payload = payload
    }

fun ApiHeartbeatPackageData(tick: Long) =
    ApiHeartbeatPackageData().apply {
        this.tick = tick
    }

fun ApiSuspendPackageData(context: ApiSuspendContext) =
    ApiSuspendPackageData().apply {
        this.context = context
    }

/**
 * events and states are stored as dirtyEvents and dirtyStates, so the parameter names differ from
 * the properties a reader will see on the model.
 */
fun ApiSuspendContext(stackTrace: List<ApiLocation>, events: List<ApiEvent>, states: List<ApiProtocolState>) =
    ApiSuspendContext().apply {
        this.stackTrace = stackTrace
        this.dirtyEvents = events
        this.dirtyStates = states
    }

fun ApiMessagePackageData(message: String) =
    ApiMessagePackageData().apply {
        this.message = message
    }

fun ApiLocation(file: String, line: Int, callable: String, elementType: ElementType, protocolId: String?) =
    ApiLocation().apply {
        this.file = file
        this.line = line
        this.callable = callable
        // The engine's ElementType is converted through its toString form, so this mapping holds
        // only while that string matches a value ApiLocation.ElementTypeEnum.fromValue accepts.
        this.elementType = ApiLocation.ElementTypeEnum.fromValue(elementType.toString())
        this.protocolId = protocolId
    }

/**
 * A named constant carrying an already-built ApiValue.
 */
fun ApiConstPrototype(name: String, value: ApiValue) = ApiConstPrototype().apply {
    this.name = name
    this.value = value
}

fun ApiProtocolReferenceValue(value: String) = ApiProtocolReferenceValue().apply { this.value = value }

fun ApiPartyValue(value: String) = ApiPartyValue().apply { this.value = value }

fun ApiTextValue(value: String) = ApiTextValue().apply { this.value = value }

fun ApiDateTimeValue(value: ZonedDateTime) = ApiDateTimeValue().apply { this.value = value }

fun ApiBooleanValue(value: Boolean) = ApiBooleanValue().apply { this.value = value }

fun ApiNumberValue(value: BigDecimal) = ApiNumberValue().apply { this.value = value }

/**
 * typeName travels with the elements, so an empty list still records its type.
 */
fun ApiListValue(value: List<ApiValue>, typeName: String) = ApiListValue().apply { this.value = value; this.typeName = typeName }

/**
 * Entries arrive as a list of pairs rather than a Map, so keys can be any ApiValue and order is
 * kept. For example, [(a, 1), (b, 2)] becomes two entry objects in that order, and a repeated key
 * yields a second entry instead of replacing the first.
 */
fun ApiMapValue(entries: List<Pair<ApiValue, ApiValue>>, typeName: String) = ApiMapValue().apply {
    this.value =
        entries.map { (k, v) ->
            ApiMapValueAllOfValue().apply { this.key = k; this.value = v }
        }
    this.typeName = typeName
}

/**
 * Built from a List like ApiListValue; this function does not remove duplicate elements.
 */
fun ApiSetValue(value: List<ApiValue>, typeName: String) = ApiSetValue().apply { this.value = value; this.typeName = typeName }

/**
 * A null value stands for an empty option, while typeName is still set so the option's type is
 * known.
 */
fun ApiOptionValue(value: ApiValue?, typeName: String) = ApiOptionValue().apply { this.value = value; this.typeName = typeName }

fun ApiEnumValue(prototypeId: String, variant: String) = ApiEnumValue().apply { this.prototypeId = prototypeId; this.variant = variant }

fun ApiAmountValue(prototypeId: String, value: BigDecimal) = ApiAmountValue().apply { this.prototypeId = prototypeId; this.value = value }

/**
 * success and payload are set independently, and payload may be null; nothing here ties the flag
 * to whether a payload exists.
 */
fun ApiResultValue(success: Boolean, payload: ApiValue?, typeName: String) = ApiResultValue().apply { this.success = success; this.payload = payload; this.typeName = typeName }

fun ApiSuccessValue(payload: ApiValue, typeName: String) = ApiSuccessValue().apply { this.payload = payload; this.typeName = typeName }

/**
 * Struct field values are keyed by field name under the struct's prototype id.
 */
fun ApiStructValue(prototypeId: String, value: Map<String, ApiValue>) = ApiStructValue().apply { this.prototypeId = prototypeId; this.value = value }

/**
 * Duration, period and blob values are carried as strings, and these functions do not check their
 * format.
 */
fun ApiDurationValue(value: String) = ApiDurationValue().apply { this.value = value }

fun ApiPeriodValue(value: String) = ApiPeriodValue().apply { this.value = value }

fun ApiBlobValue(value: String) = ApiBlobValue().apply { this.value = value }

fun ApiExpression(src: String, forceUse: List<String>) = ApiExpression().apply { this.src = src; this.forceUse = forceUse }

/**
 * Unlike the other functions, its name differs from the class ApiTimestamp in casing, so calls
 * must spell it ApiTimeStamp. The epochMs property receives the ZonedDateTime exactly as passed.
 */
fun ApiTimeStamp(epochMs: ZonedDateTime) = ApiTimestamp().apply { this.epochMs = epochMs }

/**
 * An agent is identified by its id and the party string it acts for.
 */
fun ApiAgent(id: String, party: String) = ApiAgent().apply { this.id = id; this.party = party }
