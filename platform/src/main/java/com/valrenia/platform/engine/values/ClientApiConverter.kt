/*
 * Converts data between the platform's API model types and the client-side types, mostly from API
 * to client, with values, parties and tokens also converted back. The object keeps no state, so
 * its functions can be called in any order. Stream packages are dispatched by subtype to
 * converters for states, notifications, commands, prototypes and debugger events. All of these end
 * in `fromApi`, which calls itself for nested lists, maps, sets, structs and options; `fromClient`
 * does the same in reverse. A subtype with no branch fails at runtime: most converters call
 * `error` (IllegalStateException), while commands throw IllegalArgumentException.
 */
package com.valrenia.platform.engine.values

import com.valrenia.npl.lang.DispatchElement
import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.lang.Location
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.api.models.AnalysisReport
import com.valrenia.platform.api.models.ApiAction
import com.valrenia.platform.api.models.ApiAgent
import com.valrenia.platform.api.models.ApiAmountValue
import com.valrenia.platform.api.models.ApiAnonymizeCommand
import com.valrenia.platform.api.models.ApiBlobValue
import com.valrenia.platform.api.models.ApiBooleanValue
import com.valrenia.platform.api.models.ApiClaims
import com.valrenia.platform.api.models.ApiClearPackageData
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiCommandPackageData
import com.valrenia.platform.api.models.ApiConstPrototype
import com.valrenia.platform.api.models.ApiCreateCommand
import com.valrenia.platform.api.models.ApiDateTimeValue
import com.valrenia.platform.api.models.ApiDebuggerEventPackageData
import com.valrenia.platform.api.models.ApiDebuggerFailure
import com.valrenia.platform.api.models.ApiDebuggerPaused
import com.valrenia.platform.api.models.ApiDebuggerSuccess
import com.valrenia.platform.api.models.ApiDeleteResult
import com.valrenia.platform.api.models.ApiDeploymentMetadata
import com.valrenia.platform.api.models.ApiDurationValue
import com.valrenia.platform.api.models.ApiEnumPrototype
import com.valrenia.platform.api.models.ApiEnumValue
import com.valrenia.platform.api.models.ApiExecuteTasksCommand
import com.valrenia.platform.api.models.ApiExternalOperationCommand
import com.valrenia.platform.api.models.ApiHeartbeatPackageData
import com.valrenia.platform.api.models.ApiHistoricalProtocolState
import com.valrenia.platform.api.models.ApiIdentifierPrototype
import com.valrenia.platform.api.models.ApiIdentifierValue
import com.valrenia.platform.api.models.ApiListValue
import com.valrenia.platform.api.models.ApiLocalDateValue
import com.valrenia.platform.api.models.ApiLocation
import com.valrenia.platform.api.models.ApiMapValue
import com.valrenia.platform.api.models.ApiMessagePackageData
import com.valrenia.platform.api.models.ApiMigrateCommand
import com.valrenia.platform.api.models.ApiNamedArgument
import com.valrenia.platform.api.models.ApiNotification
import com.valrenia.platform.api.models.ApiNotificationPackageData
import com.valrenia.platform.api.models.ApiNumberValue
import com.valrenia.platform.api.models.ApiOptionValue
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.api.models.ApiPartyValue
import com.valrenia.platform.api.models.ApiPeriodValue
import com.valrenia.platform.api.models.ApiProtocolPrototype
import com.valrenia.platform.api.models.ApiProtocolReferenceValue
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.api.models.ApiProtocolStateWithMetadata
import com.valrenia.platform.api.models.ApiPrototype
import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.api.models.ApiSelectCommand
import com.valrenia.platform.api.models.ApiSetValue
import com.valrenia.platform.api.models.ApiStructPrototype
import com.valrenia.platform.api.models.ApiStructValue
import com.valrenia.platform.api.models.ApiTestValue
import com.valrenia.platform.api.models.ApiTextValue
import com.valrenia.platform.api.models.ApiToken
import com.valrenia.platform.api.models.ApiUnionPrototype
import com.valrenia.platform.api.models.ApiUnitValue
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.api.models.ApiValueResponse
import com.valrenia.platform.api.models.ApiVersionedProtocolState
import com.valrenia.platform.api.models.Deprecation
import com.valrenia.platform.api.models.DeprecationsForSourceFile
import com.valrenia.platform.engine.api.values.ApiAmountValue
import com.valrenia.platform.engine.api.values.ApiBlobValue
import com.valrenia.platform.engine.api.values.ApiBooleanValue
import com.valrenia.platform.engine.api.values.ApiDateTimeValue
import com.valrenia.platform.engine.api.values.ApiDurationValue
import com.valrenia.platform.engine.api.values.ApiEnumValue
import com.valrenia.platform.engine.api.values.ApiIdentifierValue
import com.valrenia.platform.engine.api.values.ApiListValue
import com.valrenia.platform.engine.api.values.ApiLocalDateValue
import com.valrenia.platform.engine.api.values.ApiMapValue
import com.valrenia.platform.engine.api.values.ApiNumberValue
import com.valrenia.platform.engine.api.values.ApiOptionValue
import com.valrenia.platform.engine.api.values.ApiPartyValue
import com.valrenia.platform.engine.api.values.ApiPeriodValue
import com.valrenia.platform.engine.api.values.ApiProtocolReferenceValue
import com.valrenia.platform.engine.api.values.ApiSetValue
import com.valrenia.platform.engine.api.values.ApiStructValue
import com.valrenia.platform.engine.api.values.ApiTextValue
import com.valrenia.platform.engine.api.values.ApiToken

import java.time.Duration
import java.time.Period

/**
 * The `when` dispatchers below have one branch per subtype, which is the complexity this
 * suppression covers.
 */
@Suppress("CyclomaticComplexMethod")
object ClientApiConverter {
    /**
     * Heartbeat, clear and message packages are built inline from one field each; the other kinds
     * go to their own converters. A package subtype with no branch here reaches `else` and throws
     * IllegalStateException with the package's text, so adding an API package kind needs a new
     * branch.
     */
    fun fromApiPackage(
        p: ApiPackageData,
    ): ClientStreamPackage =
        when (p) {
            is ApiProtocolStatePackageData -> fromApiProtocolStatePackage(p)
            is ApiNotificationPackageData -> fromApiNotificationPackage(p)
            is ApiCommandPackageData -> fromApiCommandPackage(p)
            is ApiHeartbeatPackageData -> ClientHeartbeat(p.tick)
            is ApiPrototypePackageData -> fromApiPrototypePackage(p)
            is ApiClearPackageData -> ClientClear(p.boolean)
            is ApiDebuggerEventPackageData -> fromApiDebuggerEvent(p)
            is ApiMessagePackageData -> ClientMessage(p.message)
            else -> error("Unknown package '$p'")
        }

    /**
     * Keeps the package id and the command id next to the converted state; the payload goes
     * through `fromApiState`, the same path used for standalone states.
     */
    fun fromApiProtocolStatePackage(p: ApiProtocolStatePackageData): ClientStreamProtocolState {
        return ClientStreamProtocolState(p.id, p.commandId, fromApiState(p.payload))
    }

    /**
     * The package id is kept and the notification goes through `fromApiNotification`, which
     * converts its agents and arguments.
     */
    fun fromApiNotificationPackage(p: ApiNotificationPackageData): ClientStreamNotification {
        return ClientStreamNotification(p.id, fromApiNotification(p.notification))
    }

    /**
     * Command conversion goes through `fromApiCommand`, so a payload without an id fails there
     * with a NullPointerException.
     */
    fun fromApiCommandPackage(p: ApiCommandPackageData): ClientStreamCommand {
        return ClientStreamCommand(p.id, fromApiCommand(p.command))
    }

    /**
     * Reaches the private `fromApiPrototype`, which is why prototypes are only converted as part
     * of a stream package.
     */
    fun fromApiPrototypePackage(p: ApiPrototypePackageData): ClientStreamPrototype {
        return ClientStreamPrototype(p.id, fromApiPrototype(p.prototype))
    }

    /**
     * Gives the same result as the message branch of `fromApiPackage`, for callers that already
     * hold the narrowed type.
     */
    fun fromApiMessagePackage(p: ApiMessagePackageData): ClientMessage {
        return ClientMessage(p.message)
    }

    /**
     * A paused event converts its stack trace and its dirty commands, states and notifications
     * element by element in order; empty lists stay empty. A success converts its result with
     * `fromApi`. A failure passes its description and detail through unchanged. Any other subtype
     * throws IllegalStateException.
     */
    fun fromApiDebuggerEvent(s: ApiDebuggerEventPackageData): ClientDebuggerEvent =
        when (s) {
            is ApiDebuggerPaused ->
                ClientDebuggerPaused(
                    stackTrace = s.stackTrace.map { fromApiLocation(it) },
                    dirtyCommands = s.dirtyCommands.map { fromApiCommand(it) },
                    dirtyStates = s.dirtyStates.map { fromApiState(it) },
                    dirtyNotifications = s.dirtyNotifications.map { fromApiNotification(it) },
                )
            is ApiDebuggerSuccess -> ClientDebuggerSuccess(fromApi(s.result))
            is ApiDebuggerFailure -> ClientDebuggerFailure(s.description, s.detail)
            else -> error("Unknown event '$s'")
        }

    /**
     * `ElementType.valueOf` needs the API string to match a constant name exactly, case included,
     * or it throws IllegalArgumentException. A null protocol id stays null; any other id is
     * wrapped in `ProtocolId`. File and line are copied unchanged into `Location`.
     */
    internal fun fromApiLocation(l: ApiLocation): ElementLocation =
        ElementLocation(
            element =
                DispatchElement(
                    prototypeName = l.callable,
                    elementType = ElementType.valueOf(l.elementType.value),
                    protocolId = l.protocolId?.let { ProtocolId(it) },
                ),
            location = Location(file = l.file, line = l.line),
        )

    /**
     * Protocol prototypes convert parties, arguments and actions in order; union types and enum
     * variants are passed through without conversion. Unknown prototype kinds throw
     * IllegalStateException.
     */
    private fun fromApiPrototype(p: ApiPrototype): ClientPrototype =
        when (p) {
            is ApiConstPrototype -> ClientConstPrototype(p.name, fromApi(p.value))
            is ApiProtocolPrototype ->
                ClientProtocolPrototype(
                    p.name,
                    p.parties.map { fromApiNamedArgument(it) },
                    p.arguments.map { fromApiNamedArgument(it) },
                    p.actions.map { fromApiAction(it) },
                )
            is ApiStructPrototype -> ClientStructPrototype(p.name, p.arguments.map { fromApiNamedArgument(it) })
            is ApiIdentifierPrototype -> ClientIdentifierPrototype(p.name)
            is ApiUnionPrototype -> ClientUnionPrototype(p.name, p.types)
            is ApiEnumPrototype -> ClientEnumPrototype(p.name, p.variants)
            else -> error("Unknown prototype '$p'")
        }

    /**
     * Parties and arguments become name/type pairs; the return type is copied as given.
     */
    private fun fromApiAction(a: ApiAction): ClientAction =
        ClientAction(
            a.name,
            a.parties.map { fromApiNamedArgument(it) },
            a.arguments.map { fromApiNamedArgument(it) },
            a.returnType,
        )

    /**
     * Only the name and the type id are carried; the type id is not resolved here.
     */
    private fun fromApiNamedArgument(n: ApiNamedArgument): ClientNamedArgument =
        ClientNamedArgument(
            n.name,
            n.typeId,
        )

    /**
     * Agents and arguments are converted in their original order; the reference id, creation time,
     * name and callback are copied unchanged.
     */
    private fun fromApiNotification(e: ApiNotification): ClientNotification =
        ClientNotification(
            e.refId,
            e.created,
            e.agents.map { fromApiAgent(it) },
            e.name,
            e.arguments.map { fromApi(it) },
            e.callback,
        )

    /**
     * Claims are passed straight through, while the reverse direction `fromApiParty` normalises
     * them with `fromApiClaims`.
     */
    fun fromClientParty(v: ClientPartyValue): ApiPartyValue = ApiPartyValue(v.claims)

    /**
     * There is no `else`, so the compiler requires a branch for every subtype of ClientValue.
     * Result, success and fail values have no API form and throw IllegalStateException. Durations
     * and periods are sent as their ISO-8601 text, e.g. 90 minutes becomes "PT1H30M" and
     * `Period.of(1, 2, 3)` becomes "P1Y2M3D", which `fromApi` parses back. Maps become a list of
     * key/value pairs in iteration order. An empty option yields an ApiOptionValue holding null.
     */
    fun fromClient(v: ClientValue): ApiValue =
        when (v) {
            is ClientProtocolReferenceValue -> ApiProtocolReferenceValue(v.value, v.typeName)
            is ClientTextValue -> ApiTextValue(v.value)
            is ClientNumberValue -> ApiNumberValue(v.value)
            is ClientDateTimeValue -> ApiDateTimeValue(v.value)
            is ClientLocalDateValue -> ApiLocalDateValue(v.value)
            is ClientListValue<*> -> ApiListValue(v.value.map { fromClient(it) }, v.typeName)
            is ClientMapValue<*, *> -> ApiMapValue(v.value.map { (mk, mv) -> fromClient(mk) to fromClient(mv) }, v.typeName)
            is ClientSetValue<*> -> ApiSetValue(v.value.map { fromClient(it) }, v.typeName)
            is ClientBooleanValue -> ApiBooleanValue(v.value)
            is ClientStructValue -> ApiStructValue(v.prototypeId, v.value.mapValues { fromClient(it.value) })
            is ClientIdentifierValue -> ApiIdentifierValue(v.prototypeId, v.value)
            is ClientEnumValue -> ApiEnumValue(v.prototypeId, v.variant)
            is ClientAmountValue -> ApiAmountValue(v.prototypeId, v.value)
            is ClientDurationValue -> ApiDurationValue(v.value.toString())
            is ClientPeriodValue -> ApiPeriodValue(v.value.toString())
            is ClientBlobValue -> ApiBlobValue(v.value)
            is ClientUnitValue -> ApiUnitValue()
            is ClientTestValue -> ApiTestValue()
            is ClientOptionValue<*> -> ApiOptionValue(v.value?.let { fromClient(it) }, v.typeName)
            is ClientResultValue<*>, is ClientSuccessValue<*>, ClientFailValue -> error("No API form for '$v'")
        }

    /**
     * Claims are converted through `fromApiClaims`, so duplicate claim values are dropped.
     */
    fun fromApiParty(v: ApiPartyValue): ClientPartyValue = ClientPartyValue(fromApiClaims(v.claims))

    /**
     * Each claim key keeps its name and its list becomes a set. Duplicates collapse and first-seen
     * order is kept, e.g. ["a", "a", "b"] becomes {"a", "b"}.
     */
    fun fromApiClaims(c: ApiClaims): Map<String, Set<String>> = c.claims.mapValues { it.value.toSet() }

    /**
     * The agent id and party are copied as they are.
     */
    private fun fromApiAgent(a: ApiAgent): ClientAgent =
        ClientAgent(
            a.id,
            a.party,
        )

    /**
     * Needs an `else` because ApiValue's subtypes are not checked for completeness here; an
     * unlisted subtype throws IllegalStateException. Map entries go into a LinkedHashMap, so order
     * is kept and a later entry whose key converts to an equal value replaces an earlier one. Set
     * elements that convert to equal values collapse into one. `Duration.parse` and `Period.parse`
     * throw DateTimeParseException on text that is not ISO-8601. Unit and test values map to the
     * shared client objects.
     */
    fun fromApi(v: ApiValue): ClientValue =
        when (v) {
            is ApiProtocolReferenceValue -> ClientProtocolReferenceValue(v.value, v.typeName)
            is ApiTextValue -> ClientTextValue(v.value)
            is ApiNumberValue -> ClientNumberValue(v.value)
            is ApiDateTimeValue -> ClientDateTimeValue(v.value)
            is ApiLocalDateValue -> ClientLocalDateValue(v.value)
            is ApiListValue -> ClientListValue(v.value.map { fromApi(it) }, v.typeName)
            is ApiMapValue -> ClientMapValue(v.value.associateTo(LinkedHashMap()) { fromApi(it.key) to fromApi(it.value) }, v.typeName)
            is ApiSetValue -> ClientSetValue(v.value.map { fromApi(it) }.toSet(), v.typeName)
            is ApiBooleanValue -> ClientBooleanValue(v.value)
            is ApiStructValue -> ClientStructValue(v.prototypeId, v.value.mapValues { fromApi(it.value) })
            is ApiIdentifierValue -> ClientIdentifierValue(v.prototypeId, v.value)
            is ApiEnumValue -> ClientEnumValue(v.prototypeId, v.variant)
            is ApiAmountValue -> ClientAmountValue(v.prototypeId, v.value)
            is ApiDurationValue -> ClientDurationValue(Duration.parse(v.value))
            is ApiPeriodValue -> ClientPeriodValue(Period.parse(v.value))
            is ApiBlobValue -> ClientBlobValue(v.value)
            is ApiUnitValue -> ClientUnitValue
            is ApiTestValue -> ClientTestValue
            is ApiOptionValue -> ClientOptionValue(v.value?.let { fromApi(it) }, v.typeName)
            else -> error("Unknown API value '$v'")
        }

    /**
     * The creation time is turned into an Instant. Parties and observers keep their keys, with
     * each party's claims normalised to sets. Fields are converted one by one under the same
     * names.
     */
    fun fromApiState(s: ApiProtocolState): ClientProtocolState =
        ClientProtocolState(
            id = s.id,
            created = s.created.toInstant(),
            prototypeId = s.prototypeId,
            parties = s.parties.mapValues { fromApiParty(it.value) },
            observers = s.observers.mapValues { fromApiParty(it.value) },
            currentState = s.currentState,
            version = s.version,
            fields = s.fields.mapValues { fromApi(it.value) },
        )

    /**
     * `s` is passed to `fromApiState` as a plain state. The metadata's protocol id is taken from
     * the state's own id, and absent metadata gives null rather than an empty record.
     */
    fun fromApiStateWithMetadata(s: ApiProtocolStateWithMetadata): ClientProtocolStateWithMetadata =
        ClientProtocolStateWithMetadata(
            state = fromApiState(s),
            metadata =
                s.metadata?.let { metadata ->
                    ClientProtocolMetadata(
                        protocolId = s.id,
                        created = metadata.created.toInstant(),
                        creatorUserIds = metadata.creatorUserIds,
                        modified = metadata.modified.toInstant(),
                        modifierUserIds = metadata.modifierUserIds,
                    )
                },
        )

    /**
     * Mirrors `fromApiState` field for field and adds the command id. The two share no code, so a
     * field added to one must be added to the other by hand.
     */
    fun fromApiHistoricalState(s: ApiHistoricalProtocolState): ClientHistoricalProtocolState =
        ClientHistoricalProtocolState(
            id = s.id,
            created = s.created.toInstant(),
            prototypeId = s.prototypeId,
            parties = s.parties.mapValues { fromApiParty(it.value) },
            observers = s.observers.mapValues { fromApiParty(it.value) },
            currentState = s.currentState,
            version = s.version,
            commandId = s.commandId,
            fields = s.fields.mapValues { fromApi(it.value) },
        )

    /**
     * Only the protocol id and version are kept, enough to tell which state version a command
     * produced.
     */
    private fun fromApiVersionedProtocolState(v: ApiVersionedProtocolState): ClientVersionedProtocolState =
        ClientVersionedProtocolState(
            protocolId = v.protocolId,
            version = v.version,
        )

    /**
     * The result is converted with `fromApi`, and each resulting state is reduced to its id and
     * version, in the response's order.
     */
    fun fromApiResponse(r: ApiValueResponse): ClientValueResponse =
        ClientValueResponse(
            fromApi(r.result),
            r.commandId,
            r.resultingStates.map { fromApiVersionedProtocolState(it) },
        )

    /**
     * Every command kind needs a non-null id; the `!!` in each branch throws NullPointerException
     * when the API command has none.
     */
    fun fromApiCommand(c: ApiCommand): ClientCommand {
        // Agents are converted once, before the dispatch, and shared by every branch; this also
        // runs for unknown kinds before the exception below.
        val agents = c.agents.map { fromApiAgent(it) }
        // Select, external-operation and anonymize commands convert their argument values in
        // order; migrate and create pass their descriptor or prototype id through. Unknown kinds
        // throw IllegalArgumentException naming the command type, unlike the IllegalStateException
        // used by the other dispatchers.
        return when (c) {
            is ApiMigrateCommand ->
                ClientMigrateCommand(c.id!!, c.created, agents, c.descriptor)
            is ApiSelectCommand ->
                ClientSelectCommand(
                    c.id!!,
                    c.created,
                    agents,
                    c.protocolId,
                    c.protocolStateVersion,
                    c.action,
                    c.arguments.map { fromApi(it) },
                )
            is ApiCreateCommand ->
                ClientCreateCommand(c.id!!, c.created, agents, c.prototypeId)
            is ApiExecuteTasksCommand ->
                ClientExecuteTasksCommand(c.id!!, c.created, agents)
            is ApiExternalOperationCommand ->
                ClientExternalOperationCommand(c.id!!, c.created, agents, c.protocolId, c.protocolStateVersion, c.operation, c.arguments.map { fromApi(it) })
            is ApiAnonymizeCommand ->
                ClientAnonymizeCommand(c.id!!, c.created, agents, c.protocolId, c.arguments.map { fromApi(it) })
            else -> throw IllegalArgumentException("Unknown kind of ApiCommand: ${c.commandType}")
        }
    }

    /**
     * Wraps the token text unchanged; `fromClientToken` below is its exact inverse.
     */
    fun fromApiToken(token: ApiToken): ClientToken = ClientToken(token.token)

    fun fromClientToken(token: ClientToken): ApiToken = ApiToken(token.token)

    /**
     * Only the deprecation part of the report is converted. Each source file's entry keeps its
     * filename and file id.
     */
    fun fromAnalysisReport(r: AnalysisReport): ClientAnalysisReport {
        return ClientAnalysisReport(
            r.deprecationReport.map { deprecation ->
                ClientAnalysisReportItem(
                    deprecation.filename,
                    deprecation.fileId,
                    deprecation.deprecations.map {
                        // Message, snippet and line are copied as given; nothing here checks the
                        // line against the file.
                        ClientDeprecation(
                            it.message,
                            it.snippet,
                            it.line,
                        )
                    },
                )
            },
        )
    }

    /**
     * All five fields are passed through unchanged and in this positional order, which must match
     * the client constructor.
     */
    fun fromApiDeploymentMetadata(m: ApiDeploymentMetadata): ClientDeploymentMetadata =
        ClientDeploymentMetadata(m.userId, m.deployedAt, m.gitPath, m.gitCommit, m.uploadOrigin)

    /**
     * Keeps the input order, and an empty list gives an empty list.
     */
    fun fromApiDeploymentMetadatas(m: List<ApiDeploymentMetadata>): List<ClientDeploymentMetadata> =
        m.map { fromApiDeploymentMetadata(it) }

    /**
     * The API's `deletedStates` count is renamed to `deletedProtocolStates`; the other counts keep
     * their names.
     */
    fun fromApiDeleteResult(result: ApiDeleteResult): ClientDeleteResult =
        ClientDeleteResult(
            deletedCommands = result.deletedCommands,
            deletedProtocolStates = result.deletedStates,
            deletedNotifications = result.deletedNotifications,
        )
}
