/*
 * Converts runtime language values, protocol states, commands, notifications and prototypes into
 * API model objects for clients. toApiValue is the recursive core: lists, sets, maps, structs and
 * options recurse through it, and the state, command, notification and prototype converters call
 * it for their fields and arguments. The two protocol-state converters share three helpers that
 * split a protocol's frame into plain data fields, parties and observers. Every timestamp is
 * rendered at UTC through atUtc. The object keeps no state, so its functions can be called in any
 * order.
 */
package com.valrenia.platform.engine.api.values

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Anonymize
import com.valrenia.npl.lang.BlobValue
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.ConstProto
import com.valrenia.npl.lang.CreateProtocol
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.ExecuteTasksCommand
import com.valrenia.npl.lang.ExternalOperation
import com.valrenia.npl.lang.FieldMember
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.HistoricalProtocolState
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.IdentifierValue
import com.valrenia.npl.lang.LegacyOptionValue
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.Migrate
import com.valrenia.npl.lang.NameType
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.SelectAction
import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TestValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.naming.TypeIdUtils
import com.valrenia.platform.api.models.ApiAgent
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiCommandPackageData
import com.valrenia.platform.api.models.ApiHistoricalProtocolState
import com.valrenia.platform.api.models.ApiNotification
import com.valrenia.platform.api.models.ApiNotificationPackageData
import com.valrenia.platform.api.models.ApiPartyValue
import com.valrenia.platform.api.models.ApiProtocolMetadata
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiPrototype
import com.valrenia.platform.api.models.ApiTestValue
import com.valrenia.platform.api.models.ApiToken
import com.valrenia.platform.api.models.ApiUnitValue
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.multinode.token.TokenContext

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.UUID

object ApiValueProducer {
    /**
     * Pins the offset to UTC so the rendered timestamp does not depend on the JVM's default zone.
     */
    private fun atUtc(instant: Instant): ZonedDateTime = instant.atZone(ZoneOffset.UTC)

    /**
     * Combines the resolved type's name with the resolved type ids of its type arguments, so a
     * generic reference carries its arguments as well as its base name; TypeIdUtils decides the
     * exact format.
     */
    private val TypeRef.resolvedTypeId: String
        get() = TypeIdUtils.buildTypeId(resolved.name, resolved.typeArguments.map { it.resolved.typeId })

    /**
     * Yields null when the struct has no generic form with original type arguments; toApiValue
     * then falls back to the resolved type id.
     */
    private fun typeIdWithOriginalTypeArguments(v: StructValue): String? = v.genericTypeWithOriginalTypeArguments()?.typeId

    /**
     * Destructures the sequenced entry so its sequence id becomes the package id and the command
     * is converted separately.
     */
    fun toApiCommandPackage(e: Sequenced<Command>): ApiCommandPackageData {
        val (id, command) = e
        return ApiCommandPackageData().apply {
            this.id = id
            this.command = toApiCommand(command)
        }
    }

    /**
     * Same pattern as the command package: the sequence id becomes the package id and the payload
     * is converted by toApiNotification.
     */
    fun toApiNotificationPackage(e: Sequenced<Notification>): ApiNotificationPackageData {
        val (id, notification) = e
        return ApiNotificationPackageData().apply {
            this.id = id
            this.notification = toApiNotification(notification)
        }
    }

    /**
     * Each argument goes through toApiValue, so an argument of an unsupported value type makes the
     * whole conversion throw.
     */
    fun toApiNotification(notification: Notification): ApiNotification =
        ApiNotification().apply {
            refId = notification.protocolId.uuid
            agents = notification.agents.map { toApiAgent(it) }
            created = atUtc(notification.created)
            name = notification.protoId.toString()
            arguments = notification.arguments.map { toApiValue(it) }
            callback = notification.resume
        }

    private fun toApiAgent(agent: Agent): ApiAgent = ApiAgent(agent.userId, agent.caller)

    /**
     * Drops the "this" and "observers" slots by key, then state, party and function values by
     * type, leaving only data fields. Example: slots {this, observers, amount: NumberValue, buyer:
     * PartyValue, f: FunctionValue} become {amount}. Parties and observers are reported separately
     * by the two helpers below.
     */
    private fun extractProtocolFields(value: ProtocolValue): Map<String, ApiValue> =
        value.frame.slots
            .filterKeys { it != "this" }
            .filterKeys { it != "observers" }
            .filterValues { it !is StatesValue }
            .filterValues { it !is StateValue }
            .filterValues { it !is PartyValue }
            .filterValues { it !is FunctionValue }
            .mapValues { toApiValue(it.value) }

    /**
     * Party values are taken from the protocol value's own accessor rather than from the filtered
     * slots, and are rendered as claim maps.
     */
    private fun extractProtocolParties(value: ProtocolValue) =
        value
            .parties()
            .mapValues { toClientParty(it.value) }

    private fun extractObservers(value: ProtocolValue) =
        value
            .observers()
            .mapValues { toClientParty(it.value) }

    /**
     * The metadata flag only chooses which result subclass is built; fields, parties, observers
     * and the current state are computed identically for both.
     */
    fun toApiProtocolState(
        state: ProtocolState,
        metadata: Boolean,
    ): ApiProtocolState {
        val value: ProtocolValue = state.value

        val fields = extractProtocolFields(value)
        val parties = extractProtocolParties(value)
        val observers = extractObservers(value)
        // An empty state name becomes null, so clients receive null rather than an empty string.
        val currentState = value.state.name.ifEmpty { null }

        return if (metadata) {
            ApiProtocolStateWithMetadata(
                id = state.id.uuid,
                created = atUtc(state.created),
                prototypeId = value.type.prototypeId,
                parties = parties,
                observers = observers,
                currentState = currentState,
                version = state.version,
                fields = fields,
                metadata =
                    state.metadata
                        ?.takeIf { it.auditable }
                        ?.let {
                            // Built only when state.metadata is non-null and marked auditable;
                            // otherwise the metadata property is null even though the
                            // with-metadata variant is returned.
                            ApiProtocolMetadata(
                                protocolId = it.protocolId.uuid,
                                created = atUtc(it.created),
                                creatorUserIds = it.creatorUserIds,
                                modified = atUtc(it.modified),
                                modifierUserIds = it.modifierUserIds,
                            )
                        },
            )
        } else {
            ApiProtocolStateWithoutMetadata(
                id = state.id.uuid,
                created = atUtc(state.created),
                prototypeId = value.type.prototypeId,
                parties = parties,
                observers = observers,
                currentState = currentState,
                version = state.version,
                fields = fields,
            )
        }
    }

    /**
     * Mirrors toApiProtocolState without the metadata branch, adding the command id carried by the
     * historical record.
     */
    fun toApiHistoricalProtocolState(hState: HistoricalProtocolState): ApiHistoricalProtocolState {
        val value = hState.state.value

        val fields = extractProtocolFields(value)
        val parties = extractProtocolParties(value)
        val observers = extractObservers(value)
        val currentState =
            value.state.name
                .ifEmpty { null }

        return ApiHistoricalProtocolState(
            id = hState.state.id.uuid,
            created = atUtc(hState.state.created),
            prototypeId = value.type.prototypeId,
            parties = parties,
            observers = observers,
            currentState = currentState,
            version = hState.state.version,
            commandId = hState.commandId.uuid,
            fields = fields,
        )
    }

    /**
     * Turns one map entry into a pair of converted key and value; ApiMapValue receives these pairs
     * as a list in the map's iteration order.
     */
    private fun toApiValue(e: Map.Entry<Value, Value>) = toApiValue(e.key) to toApiValue(e.value)

    /**
     * Dispatches on the runtime value class and recurses into collections, struct slots and
     * options. A SymbolValue whose type argument does not resolve to a NameType throws
     * ClassCastException. An identifier whose string form is not a UUID throws
     * IllegalArgumentException from UUID.fromString. A PartyValue found as a plain value becomes
     * text via toString, unlike the claim maps from toClientParty. An option with no inner value
     * becomes an option with null content. Any other type throws IllegalStateException naming its
     * class.
     */
    fun toApiValue(v: Value): ApiValue =
        when (v) {
            is TextValue -> ApiTextValue(v.value)
            is ListValue -> ApiListValue(v.value.map { toApiValue(it) }, "List")
            is SetValue -> ApiSetValue(v.value.map { toApiValue(it) }, "Set")
            is MapValue -> ApiMapValue(v.value.entries.map { toApiValue(it) }, "Map")
            is ProtocolReferenceValue -> ApiProtocolReferenceValue(v.id.uuid, v.type.protoId.toString())
            is NumberValue -> ApiNumberValue(v.value)
            is DateTimeValue -> ApiDateTimeValue(v.value)
            is LocalDateValue -> ApiLocalDateValue(v.value)
            is BooleanValue -> ApiBooleanValue(v.value)
            is StructValue -> ApiStructValue(typeIdWithOriginalTypeArguments(v) ?: v.type.resolved.typeId, v.slots.mapValues { toApiValue(it.value) })
            is IdentifierValue -> ApiIdentifierValue(v.type.resolved.typeId, UUID.fromString(v.id.toString()))
            is EnumValue -> ApiEnumValue(v.type.protoId.toString(), v.variant)
            is UnitValue -> ApiUnitValue()
            is SymbolValue -> ApiAmountValue((v.typeArgument.resolved as NameType).name, v.value.value)
            is DurationValue -> ApiDurationValue(v.value.toString())
            is PeriodValue -> ApiPeriodValue(v.value.toString())
            is BlobValue -> ApiBlobValue(v.dataUri)
            is PartyValue -> ApiTextValue(v.toString())
            is TestValue -> ApiTestValue()
            is LegacyOptionValue -> ApiOptionValue(v.value?.let { toApiValue(it) }, "Option")
            else -> error("Attempting to serialize value of type ${v.javaClass}")
        }

    /**
     * Exposes only the party's claims value; no other part of the party is sent.
     */
    fun toClientParty(party: PartyValue) = ApiPartyValue(party.claims.value)

    /**
     * Returns null for proto kinds not listed, so callers must handle a missing prototype. Every
     * branch casts actualType to the type matching its proto kind, and a mismatch throws
     * ClassCastException.
     */
    @Suppress("CyclomaticComplexMethod")
    fun toApiPrototype(p: Proto<*>): ApiPrototype? =
        when (p) {
            is StructProto -> {
                val type = p.actualType as StructType
                ApiStructPrototype(
                    type.name,
                    type.members.map {
                        // Assumes every struct member is a field; any other member kind throws
                        // ClassCastException.
                        val field = it as FieldMember
                        ApiNamedArgument(field.name, (field.type as TypeRef).resolvedTypeId)
                    },
                )
            }
            is IdentifierProto -> {
                ApiIdentifierPrototype((p.actualType as IdentifierType).name)
            }
            is UnionProto -> {
                // Each alternative of the union is reported by its resolved type id, in the
                // union's declared order.
                val type = p.actualType as UnionType
                ApiUnionPrototype(type.name, type.types.map { it.resolvedTypeId })
            }
            is EnumProto -> {
                // Variants are passed through unchanged.
                val type = p.actualType as EnumType
                ApiEnumPrototype(type.name, type.variants)
            }
            is ProtocolProto -> {
                // Parties carry no declared type of their own, so each one is described with the
                // shared party type id.
                val type = p.actualType as ProtocolType
                ApiProtocolPrototype(
                    type.name,
                    type.parties.map {
                        ApiNamedArgument(
                            it,
                            PartyType.typeId,
                        )
                    },
                    type.parameters.map {
                        ApiNamedArgument(
                            it.name,
                            it.type.resolvedTypeId,
                        )
                    },
                    type.actions.map {
                        // Action signatures are read from the resolved action type; its parties,
                        // parameters and return type are mapped the same way as the protocol's.
                        val actionType = it.type.resolved as ActionType
                        ApiAction(
                            it.name,
                            actionType.parties.map {
                                ApiNamedArgument(
                                    it,
                                    PartyType.typeId,
                                )
                            },
                            actionType.parameters.map { (n, t) -> ApiNamedArgument(n, t.resolvedTypeId) },
                            actionType.returnType.resolvedTypeId,
                        )
                    },
                )
            }
            is ConstProto -> {
                // The constant's value is converted through toApiValue, so an unsupported value
                // type makes prototype conversion throw.
                ApiConstPrototype(
                    p.protoId.toString(),
                    toApiValue(p.value),
                )
            }
            else -> null
        }

    /**
     * created and agents are computed once before dispatch and shared by every branch. The when is
     * an expression without else, so a Command subtype without a branch here fails to compile. For
     * select and external-operation commands the protocol id and arguments may be null and are
     * passed on as null; anonymize always carries both.
     */
    fun toApiCommand(command: Command): ApiCommand {
        val created = atUtc(command.created)
        val agents = command.agents.map { toApiAgent(it) }
        return when (command) {
            is Migrate -> ApiMigrateCommand(command.id.uuid, created, agents, command.description)
            is CreateProtocol -> ApiCreateCommand(command.id.uuid, created, agents, command.protoId.toString())
            is SelectAction ->
                ApiSelectCommand(
                    command.id.uuid,
                    created,
                    agents,
                    command.protocolId?.uuid,
                    command.protocolVersion,
                    command.action,
                    command.arguments?.map { toApiValue(it) },
                )
            is ExecuteTasksCommand ->
                ApiExecuteTasksCommand(
                    command.id.uuid,
                    created,
                    agents,
                )
            is ExternalOperation ->
                ApiExternalOperationCommand(
                    command.id.uuid,
                    created,
                    agents,
                    command.protocolId?.uuid,
                    command.protocolVersion,
                    command.operation,
                    command.arguments?.map { toApiValue(it) },
                )
            is Anonymize ->
                ApiAnonymizeCommand(
                    command.id.uuid,
                    created,
                    agents,
                    command.protocolId.uuid,
                    command.arguments.map { toApiValue(it) },
                )
        }
    }

    /**
     * Only the token's string form is copied into the API object.
     */
    fun toApiToken(tokenContext: TokenContext) =
        ApiToken().also {
            it.token = tokenContext.token.toString()
        }
}
