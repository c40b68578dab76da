/*
 * Top-level factory functions that build the platform's API model objects in one expression with
 * named arguments. Most of them call the model's no-argument constructor and fill its properties
 * inside `apply`. Where a model has a type discriminator (`protocolStateType`, `prototypeType`,
 * `payloadType`, `nplType` or `commandType`), the function sets it to a fixed value, so the caller
 * never chooses the tag. Some builders nest others: `ApiPartyValue` goes through `ApiClaims`,
 * `ApiMapValue` wraps each pair in an entry object, and the helpers at the end build
 * `ApiStructValue`s with fixed prototype ids and field names. Only the two struct values near the
 * end keep state between calls; every other call returns a new object.
 */
package com.valrenia.platform.engine.api.values

import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.stdlib.TYPE_ID_INDEXED_ELEMENT
import com.valrenia.npl.stdlib.TYPE_ID_NOTIFY_SUCCESS
import com.valrenia.npl.stdlib.TYPE_ID_PAIR
import com.valrenia.npl.stdlib.TYPE_ID_SOME
import com.valrenia.platform.api.models.ApiAction
import com.valrenia.platform.api.models.ApiActionMessageOut
import com.valrenia.platform.api.models.ApiAgent
import com.valrenia.platform.api.models.ApiAmountValue
import com.valrenia.platform.api.models.ApiAnonymizeCommand
import com.valrenia.platform.api.models.ApiBlobValue
import com.valrenia.platform.api.models.ApiBooleanValue
import com.valrenia.platform.api.models.ApiClaims
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiConstPrototype
import com.valrenia.platform.api.models.ApiCreateCommand
import com.valrenia.platform.api.models.ApiDateTimeValue
import com.valrenia.platform.api.models.ApiDebuggerFailure
import com.valrenia.platform.api.models.ApiDebuggerPaused
import com.valrenia.platform.api.models.ApiDebuggerSuccess
import com.valrenia.platform.api.models.ApiDurationValue
import com.valrenia.platform.api.models.ApiEnumPrototype
import com.valrenia.platform.api.models.ApiEnumValue
import com.valrenia.platform.api.models.ApiExecuteTasksCommand
import com.valrenia.platform.api.models.ApiExpression
import com.valrenia.platform.api.models.ApiExternalOperationCommand
import com.valrenia.platform.api.models.ApiHeartbeatPackageData
import com.valrenia.platform.api.models.ApiHistoricalProtocolState
import com.valrenia.platform.api.models.ApiIdentifierPrototype
import com.valrenia.platform.api.models.ApiIdentifierValue
import com.valrenia.platform.api.models.ApiListValue
import com.valrenia.platform.api.models.ApiLocalDateValue
import com.valrenia.platform.api.models.ApiLocation
import com.valrenia.platform.api.models.ApiMapValue
import com.valrenia.platform.api.models.ApiMapValueAllOfValue
import com.valrenia.platform.api.models.ApiMessagePackageData
import com.valrenia.platform.api.models.ApiMigrateCommand
import com.valrenia.platform.api.models.ApiNamedArgument
import com.valrenia.platform.api.models.ApiNotification
import com.valrenia.platform.api.models.ApiNumberValue
import com.valrenia.platform.api.models.ApiOptionValue
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.api.models.ApiPartyValue
import com.valrenia.platform.api.models.ApiPeriodValue
import com.valrenia.platform.api.models.ApiProtocolInstantiation
import com.valrenia.platform.api.models.ApiProtocolMetadata
import com.valrenia.platform.api.models.ApiProtocolPrototype
import com.valrenia.platform.api.models.ApiProtocolReferenceValue
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.api.models.ApiProtocolStateWithMetadata
import com.valrenia.platform.api.models.ApiProtocolStateWithoutMetadata
import com.valrenia.platform.api.models.ApiPrototype
import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.api.models.ApiSelectCommand
import com.valrenia.platform.api.models.ApiSetValue
import com.valrenia.platform.api.models.ApiStructPrototype
import com.valrenia.platform.api.models.ApiStructValue
import com.valrenia.platform.api.models.ApiTextValue
import com.valrenia.platform.api.models.ApiTimestamp
import com.valrenia.platform.api.models.ApiToken
import com.valrenia.platform.api.models.ApiTokenRequest
import com.valrenia.platform.api.models.ApiUnionPrototype
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.api.models.ApiValueResponse
import com.valrenia.platform.api.models.ApiVersionedProtocolState
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.UUID

/* Constructors for API data classes. */

fun ApiProtocolInstantiation(
    prototypeId: String,
    parties: List<ApiPartyValue>,
    observers: Map<String, ApiPartyValue>,
    arguments: List<ApiValue>
) = ApiProtocolInstantiation().apply {
    // The no-argument call above resolves to the model class's own constructor, not to this
    // function, because this function requires four arguments. The same overload split lets every
    // other factory here share its model's name.
    this.prototypeId = prototypeId
    this.parties = parties
    this.observers = observers
    this.arguments = arguments
}

fun ApiProtocolStateWithoutMetadata(
    id: UUID,
    created: ZonedDateTime,
    prototypeId: String,
    parties: Map<String, ApiPartyValue>,
    observers: Map<String, ApiPartyValue>,
    currentState: String?,
    version: Long,
    fields: Map<String, ApiValue>
) = ApiProtocolStateWithoutMetadata().apply {
    // The argument values are stored as given, and `currentState` may stay null.
    this.id = id
    this.created = created
    this.prototypeId = prototypeId
    this.parties = parties
    this.observers = observers
    this.currentState = currentState
    this.version = version
    this.fields = fields
    // The discriminator is fixed to the without-metadata tag, so the `ApiProtocolState` tag always
    // matches the concrete class this function returns.
    this.protocolStateType = ApiProtocolState.ProtocolStateTypeEnum.PROTOCOLSTATEWITHOUTMETADATA
}

fun ApiProtocolStateWithMetadata(
    id: UUID,
    created: ZonedDateTime,
    prototypeId: String,
    parties: Map<String, ApiPartyValue>,
    observers: Map<String, ApiPartyValue>,
    currentState: String?,
    version: Long,
    fields: Map<String, ApiValue>,
    metadata: ApiProtocolMetadata?
) = ApiProtocolStateWithMetadata().apply {
    this.id = id
    this.created = created
    this.prototypeId = prototypeId
    this.parties = parties
    this.observers = observers
    this.currentState = currentState
    this.version = version
    this.fields = fields
    // `metadata` is nullable and stored as is, so a with-metadata state can still carry no
    // metadata object.
    this.metadata = metadata
    // This tag differs from the one set in `ApiProtocolStateWithoutMetadata`, which is how the two
    // sibling subtypes of `ApiProtocolState` are told apart.
    this.protocolStateType = ApiProtocolState.ProtocolStateTypeEnum.PROTOCOLSTATEWITHMETADATA
}

fun ApiProtocolMetadata(
    protocolId: UUID,
    created: ZonedDateTime,
    creatorUserIds: List<String>,
    modified: ZonedDateTime,
    modifierUserIds: List<String>
) = ApiProtocolMetadata().apply {
    this.protocolId = protocolId
    this.created = created
    this.creatorUserIds = creatorUserIds
    this.modified = modified
    this.modifierUserIds = modifierUserIds
}

fun ApiHistoricalProtocolState(
    id: UUID,
    created: ZonedDateTime,
    prototypeId: String,
    parties: Map<String, ApiPartyValue>,
    observers: Map<String, ApiPartyValue>,
    currentState: String?,
    version: Long,
    commandId: UUID,
    fields: Map<String, ApiValue>
) = ApiHistoricalProtocolState().apply {
    this.id = id
    this.created = created
    this.prototypeId = prototypeId
    this.parties = parties
    this.observers = observers
    this.currentState = currentState
    this.version = version
    // On top of the plain state fields, this model carries the `commandId` passed in. The function
    // sets no `protocolStateType`.
    this.commandId = commandId
    this.fields = fields
}

fun ApiStructPrototype(
    name: String,
    arguments: List<ApiNamedArgument>
) = ApiStructPrototype().apply {
    this.name = name
    this.arguments = arguments
    // Each prototype factory sets its own `PrototypeTypeEnum` value: `STRUCT` here, then
    // `IDENTIFIER`, `UNION`, `ENUM`, `PROTOCOL` and `CONSTANT` in the functions that follow.
    this.prototypeType = ApiPrototype.PrototypeTypeEnum.STRUCT
}

fun ApiIdentifierPrototype(
    name: String
) = ApiIdentifierPrototype().apply {
    this.name = name
    this.prototypeType = ApiPrototype.PrototypeTypeEnum.IDENTIFIER
}

fun ApiUnionPrototype(
    name: String,
    types: List<String>
) = ApiUnionPrototype().apply {
    this.name = name
    // Union member types are given as type-id strings, not as prototype objects.
    this.types = types
    this.prototypeType = ApiPrototype.PrototypeTypeEnum.UNION
}

fun ApiEnumPrototype(
    name: String,
    variants: List<String>
) = ApiEnumPrototype().apply {
    this.name = name
    this.variants = variants
    this.prototypeType = ApiPrototype.PrototypeTypeEnum.ENUM
}

fun ApiNamedArgument(
    name: String,
    typeId: String
) = ApiNamedArgument().apply {
    this.name = name
    // `typeId` is a plain string, so this argument does not hold the prototype it names.
    this.typeId = typeId
}

fun ApiProtocolPrototype(
    name: String,
    parties: List<ApiNamedArgument>,
    arguments: List<ApiNamedArgument>,
    actions: List<ApiAction>
) = ApiProtocolPrototype().apply {
    this.name = name
    this.parties = parties
    this.arguments = arguments
    this.actions = actions
    // A protocol prototype has parties and arguments, both as `ApiNamedArgument` lists, plus
    // `ApiAction` entries built by the factory below.
    this.prototypeType = ApiPrototype.PrototypeTypeEnum.PROTOCOL
}

fun ApiAction(
    name: String,
    parties: List<ApiNamedArgument>,
    arguments: List<ApiNamedArgument>,
    returnType: String
) = ApiAction().apply {
    this.name = name
    this.parties = parties
    this.arguments = arguments
    // The return type is kept as a type-name string.
    this.returnType = returnType
}

fun ApiVersionedProtocolState(
    protocolId: UUID,
    version: Long
) = ApiVersionedProtocolState().apply {
    this.protocolId = protocolId
    this.version = version
}

fun ApiValueResponse(
    result: ApiValue,
    commandId: UUID,
    resultingStates: List<ApiVersionedProtocolState>
) = ApiValueResponse().apply {
    this.result = result
    this.commandId = commandId
    // The response pairs one result value with the `protocolId` and version of each state listed
    // in `resultingStates`, built by `ApiVersionedProtocolState` above.
    this.resultingStates = resultingStates
}

fun ApiPrototypePackageData(
    id: Long,
    prototype: ApiPrototype
) = ApiPrototypePackageData().apply {
    this.id = id
    this.prototype = prototype
    // The package-data factories each pick their own `PayloadTypeEnum` value: `PROTOTYPE`,
    // `STATE`, `TICK`, `DEBUGGER_PAUSED`, `DEBUGGER_SUCCESS`, `DEBUGGER_FAILURE` or `MESSAGE`.
    this.payloadType = ApiPackageData.PayloadTypeEnum.PROTOTYPE
}

fun ApiProtocolStatePackageData(
    id: Long,
    commandId: UUID,
    payload: ApiProtocolState
) = ApiProtocolStatePackageData().apply {
    this.id = id
    this.commandId = commandId
    // The payload is typed as the base `ApiProtocolState`, so either subtype built above is
    // accepted.
    this.payload = payload
    this.payloadType = ApiPackageData.PayloadTypeEnum.STATE
}

fun ApiHeartbeatPackageData(
    tick: Long
) = ApiHeartbeatPackageData().apply {
    this.tick = tick
    // A heartbeat carries only the tick counter passed in.
    this.payloadType = ApiPackageData.PayloadTypeEnum.TICK
}

fun ApiDebuggerPaused(
    stackTrace: List<ApiLocation>,
    commands: List<ApiCommand>,
    states: List<ApiProtocolState>,
    notifications: List<ApiNotification>
) = ApiDebuggerPaused().apply {
    this.stackTrace = stackTrace
    // The parameters `commands`, `states` and `notifications` are stored in the `dirtyCommands`,
    // `dirtyStates` and `dirtyNotifications` properties. Code that reads the result must use the
    // `dirty*` names.
    this.dirtyCommands = commands
    this.dirtyStates = states
    this.dirtyNotifications = notifications
    this.payloadType = ApiPackageData.PayloadTypeEnum.DEBUGGER_PAUSED
}

fun ApiDebuggerSuccess(
    result: ApiValue
) = ApiDebuggerSuccess().apply {
    this.result = result
    this.payloadType = ApiPackageData.PayloadTypeEnum.DEBUGGER_SUCCESS
}

fun ApiDebuggerFailure(
    description: String,
    detail: String
) = ApiDebuggerFailure().apply {
    this.description = description
    // Failure details are kept as two free-text strings.
    this.detail = detail
    this.payloadType = ApiPackageData.PayloadTypeEnum.DEBUGGER_FAILURE
}

fun ApiMessagePackageData(
    message: String
) = ApiMessagePackageData().apply {
    this.message = message
    this.payloadType = ApiPackageData.PayloadTypeEnum.MESSAGE
}

fun ApiLocation(
    file: String,
    line: Int,
    callable: String,
    elementType: ElementType,
    protocolId: UUID?
) = ApiLocation().apply {
    this.file = file
    this.line = line
    this.callable = callable
    // The language's `ElementType` is mapped to the API enum through its `toString` text. This
    // works only while each `ElementType` prints a value that
    // `ApiLocation.ElementTypeEnum.fromValue` accepts, so renaming either side breaks the mapping.
    this.elementType = ApiLocation.ElementTypeEnum.fromValue(elementType.toString())
    // `protocolId` may be null.
    this.protocolId = protocolId
}

fun ApiConstPrototype(
    name: String,
    value: ApiValue
) = ApiConstPrototype().apply {
    this.name = name
    this.value = value
    this.prototypeType = ApiPrototype.PrototypeTypeEnum.CONSTANT
}

fun ApiProtocolReferenceValue(
    value: UUID,
    typeName: String?
) = ApiProtocolReferenceValue().apply {
    this.value = value
    this.typeName = typeName
    // Value factories set `nplType` to match the class they build, so readers can switch on
    // `nplType` alone.
    this.nplType = ApiValue.NplTypeEnum.PROTOCOLREFERENCE
}

fun ApiPartyValue(
    claims: Map<String, Set<String>>
) = ApiPartyValue().apply {
    // The raw claims map goes through `ApiClaims` below, so the party receives a copied claims
    // map, not the caller's map.
    this.claims = ApiClaims(claims)
}

fun ApiClaims(
    claims: Map<String, Set<String>>
) = ApiClaims().apply {
    // `mapValues` builds a new map, and `toSet` copies each set. Later changes to the caller's map
    // or sets therefore don't reach this object, and an empty input gives an empty map.
    this.claims = claims.mapValues { it.value.toSet() }
}

fun ApiTextValue(
    value: String
) = ApiTextValue().apply {
    this.value = value
    this.nplType = ApiValue.NplTypeEnum.TEXT
}

fun ApiDateTimeValue(
    value: ZonedDateTime
) = ApiDateTimeValue().apply {
    this.value = value
    this.nplType = ApiValue.NplTypeEnum.DATETIME
}

fun ApiLocalDateValue(
    value: LocalDate
) = ApiLocalDateValue().apply {
    this.value = value
    this.nplType = ApiValue.NplTypeEnum.LOCALDATE
}

fun ApiBooleanValue(
    value: Boolean
) = ApiBooleanValue().apply {
    this.value = value
    this.nplType = ApiValue.NplTypeEnum.BOOLEAN
}

fun ApiNumberValue(
    value: BigDecimal
) = ApiNumberValue().apply {
    this.value = value
    // `BigDecimal` keeps the caller's scale, so 1.0 and 1.00 stay distinct here.
    this.nplType = ApiValue.NplTypeEnum.NUMBER
}

fun ApiListValue(
    value: List<ApiValue>,
    typeName: String?
) = ApiListValue().apply {
    this.value = value
    // `typeName` is optional for lists and the other collection values, and null is stored as is.
    this.typeName = typeName
    this.nplType = ApiValue.NplTypeEnum.LIST
}

fun ApiMapValue(
    entries: List<Pair<ApiValue, ApiValue>>,
    typeName: String?
) = ApiMapValue().apply {
    // Each Kotlin `Pair` becomes one `ApiMapValueAllOfValue` entry, in input order and with no
    // merging. For example, `[(a,1),(a,2)]` yields two entries with the same key, and an empty
    // list yields an empty entry list.
    this.value = entries.map { (k, v) -> ApiMapValueAllOfValue().apply { key = k; value = v } }
    this.typeName = typeName
    this.nplType = ApiValue.NplTypeEnum.MAP
}

fun ApiSetValue(
    value: List<ApiValue>,
    typeName: String?
) = ApiSetValue().apply {
    // A set is passed as a `List`, and nothing here removes duplicates, so uniqueness rests with
    // the caller.
    this.value = value
    this.typeName = typeName
    this.nplType = ApiValue.NplTypeEnum.SET
}

fun ApiOptionValue(
    value: ApiValue?,
    typeName: String?
) = ApiOptionValue().apply {
    // A null `value` is stored as is. This option model is separate from `apiNoneValue` below,
    // which is a struct value.
    this.value = value
    this.typeName = typeName
    this.nplType = ApiValue.NplTypeEnum.OPTION
}

fun ApiEnumValue(
    prototypeId: String,
    variant: String
) = ApiEnumValue().apply {
    this.prototypeId = prototypeId
    this.variant = variant
    this.nplType = ApiValue.NplTypeEnum.ENUM
}

fun ApiAmountValue(
    prototypeId: String,
    value: BigDecimal
) = ApiAmountValue().apply {
    this.prototypeId = prototypeId
    this.value = value
    // An amount has a `BigDecimal` quantity together with the prototype id of its amount type.
    this.nplType = ApiValue.NplTypeEnum.AMOUNT
}

fun ApiStructValue(
    prototypeId: String,
    value: Map<String, ApiValue>
) = ApiStructValue().apply {
    this.prototypeId = prototypeId
    this.value = value
    // `nplType` without `this.` still sets the property of the object inside `apply`, the same as
    // the `this.nplType` lines elsewhere.
    nplType = ApiValue.NplTypeEnum.STRUCT
}

fun ApiIdentifierValue(
    prototypeId: String,
    value: UUID
) = ApiIdentifierValue().apply {
    this.prototypeId = prototypeId
    this.value = value
    // An identifier value pairs a UUID with the prototype id of its identifier type.
    nplType = ApiValue.NplTypeEnum.IDENTIFIER
}

fun ApiDurationValue(
    value: String
) = ApiDurationValue().apply {
    // Durations, periods and blobs arrive as strings, and no parsing or checking is done on them
    // here.
    this.value = value
    this.nplType = ApiValue.NplTypeEnum.DURATION
}

fun ApiPeriodValue(
    value: String
) = ApiPeriodValue().apply {
    this.value = value
    this.nplType = ApiValue.NplTypeEnum.PERIOD
}

fun ApiBlobValue(
    value: String
) = ApiBlobValue().apply {
    this.value = value
    this.nplType = ApiValue.NplTypeEnum.BLOB
}

fun ApiExpression(
    src: String,
    forceUse: List<String>
) = ApiExpression().apply {
    this.src = src
    // `forceUse` is stored next to the expression source as a list of strings.
    this.forceUse = forceUse
}

/**
 * The function name `ApiTimeStamp` differs in case from the model class `ApiTimestamp`, so calls
 * must use this spelling. The `ZonedDateTime` parameter is assigned to `epochMs` directly.
 */
fun ApiTimeStamp(
    epochMs: ZonedDateTime
) = ApiTimestamp().apply {
    this.epochMs = epochMs
}

fun ApiAgent(
    id: String,
    party: String?
) = ApiAgent().apply {
    this.id = id
    // `party` is optional and may be null.
    this.party = party
}

fun ApiMigrateCommand(
    id: UUID,
    created: ZonedDateTime,
    agents: List<ApiAgent>,
    descriptor: String
) = ApiMigrateCommand().apply {
    this.id = id
    this.created = created
    this.agents = agents
    this.descriptor = descriptor
    // The command factories each set their own `CommandTypeEnum` value: `MIGRATE`, `CREATE`,
    // `SELECT`, `EXTERNALOPERATION`, `EXECUTETASKS` or `ANONYMIZE`.
    this.commandType = ApiCommand.CommandTypeEnum.MIGRATE
}

fun ApiCreateCommand(
    id: UUID,
    created: ZonedDateTime,
    agents: List<ApiAgent>,
    prototypeId: String
) = ApiCreateCommand().apply {
    this.id = id
    this.created = created
    this.agents = agents
    this.prototypeId = prototypeId
    this.commandType = ApiCommand.CommandTypeEnum.CREATE
}

fun ApiSelectCommand(
    id: UUID,
    created: ZonedDateTime,
    agents: List<ApiAgent>,
    protocolId: UUID?,
    protocolVersion: Long?,
    action: String,
    arguments: List<ApiValue>?
) = ApiSelectCommand().apply {
    this.id = id
    this.created = created
    this.agents = agents
    this.protocolId = protocolId
    // The `protocolVersion` parameter goes into the `protocolStateVersion` property. Both it and
    // `protocolId` may be null, and so may the argument list.
    this.protocolStateVersion = protocolVersion
    this.action = action
    this.arguments = arguments
    this.commandType = ApiCommand.CommandTypeEnum.SELECT
}

fun ApiExternalOperationCommand(
    id: UUID,
    created: ZonedDateTime,
    agents: List<ApiAgent>,
    protocolId: UUID?,
    protocolVersion: Long?,
    operation: String,
    arguments: List<ApiValue>?
) = ApiExternalOperationCommand().apply {
    this.id = id
    this.created = created
    this.agents = agents
    this.protocolId = protocolId
    this.protocolStateVersion = protocolVersion
    // Apart from carrying `operation` where select carries `action`, this command is filled the
    // same way as `ApiSelectCommand` above.
    this.operation = operation
    this.arguments = arguments
    this.commandType = ApiCommand.CommandTypeEnum.EXTERNALOPERATION
}

fun ApiExecuteTasksCommand(
    id: UUID,
    created: ZonedDateTime,
    agents: List<ApiAgent>
) = ApiExecuteTasksCommand().apply {
    this.id = id
    this.created = created
    this.agents = agents
    // Task execution carries only the common command fields: id, creation time and agents.
    this.commandType = ApiCommand.CommandTypeEnum.EXECUTETASKS
}

fun ApiAnonymizeCommand(
    id: UUID,
    created: ZonedDateTime,
    agents: List<ApiAgent>,
    protocolId: UUID?,
    arguments: List<ApiValue>?
) = ApiAnonymizeCommand().apply {
    this.id = id
    this.created = created
    this.agents = agents
    this.commandType = ApiCommand.CommandTypeEnum.ANONYMIZE
    this.protocolId = protocolId
    // This command has no version field, unlike select and external operation.
    this.arguments = arguments
}

fun ApiTokenRequest(
    protocolId: UUID,
    caller: String,
    action: String
) = ApiTokenRequest().apply {
    this.protocolId = protocolId
    this.caller = caller
    // `caller` and `action` are plain strings, tied to the protocol by its UUID.
    this.action = action
}

fun ApiToken(
    token: String
) = ApiToken().apply {
    this.token = token
}

fun ApiActionMessageOut(
    result: ApiValue
) = ApiActionMessageOut().apply {
    // The outgoing action message wraps one result value.
    this.result = result
}

/**
 * These two values are created once and then shared by every caller. Their properties are mutable,
 * so changing one of them changes it for all later uses. Both use literal prototype ids and carry
 * no fields.
 */
val apiNoneValue: ApiStructValue = ApiStructValue("/lang/core/None", emptyMap())
val apiNotifyFailureValue: ApiStructValue = ApiStructValue("/lang/core/NotifyFailure", emptyMap())

/**
 * The result is wrapped as a struct whose only field, `result`, sits under the `TYPE_ID_SOME`
 * prototype. Together with `apiNoneValue`, this gives the struct form of an optional result.
 */
fun apiSomeValue(result: ApiValue) = ApiStructValue(
    prototypeId = TYPE_ID_SOME,
    value = mapOf("result" to result)
)

/**
 * This builds the same single-field shape under the notify-success prototype.
 * `apiNotifyFailureValue` above is its field-less counterpart.
 */
fun apiNotifySuccessValue(result: ApiValue) = ApiStructValue(
    prototypeId = TYPE_ID_NOTIFY_SUCCESS,
    value = mapOf("result" to result)
)

/**
 * The field names `first` and `second` are fixed, so whoever reads the pair must look them up by
 * exactly these keys.
 */
fun apiPairValue(first: ApiValue, second: ApiValue) = ApiStructValue(
    prototypeId = TYPE_ID_PAIR,
    value = mapOf("first" to first, "second" to second)
)

/**
 * `index` is typed as `ApiNumberValue`, so a position such as 0 must be wrapped first, as
 * `ApiNumberValue(BigDecimal.ZERO)`, before being passed with its element.
 */
fun apiIndexedElementValue(index: ApiNumberValue, element: ApiValue) = ApiStructValue(
    prototypeId = TYPE_ID_INDEXED_ELEMENT,
    value = mapOf("index" to index, "element" to element)
)
