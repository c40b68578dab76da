/*
 * Converts the language runtime's events, values, protocol states and prototypes into API model
 * objects for clients. A sequenced event becomes one package: an update batch is flattened into
 * its individual updates, and each kernel event is mapped to a typed API event, with unmapped
 * kinds dropped. Every value inside events, protocol fields, constants and results goes through
 * toClientValue, which recurses into lists, sets, maps, structs, options and results. Protocol
 * snapshots split frame slots into plain fields and parties. All timestamps are rendered at UTC.
 */
package com.valrenia.platform.engine.values

import com.valrenia.dpl.lang.Agent
import com.valrenia.dpl.lang.BlobValue
import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.ConstProto
import com.valrenia.dpl.lang.DateTimeValue
import com.valrenia.dpl.lang.DurationValue
import com.valrenia.dpl.lang.EnumProto
import com.valrenia.dpl.lang.EnumType
import com.valrenia.dpl.lang.EnumValue
import com.valrenia.dpl.lang.FailValue
import com.valrenia.dpl.lang.FunctionValue
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.LegacyStatesValue
import com.valrenia.dpl.lang.ListValue
import com.valrenia.dpl.lang.MapValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.OnActionSelected
import com.valrenia.dpl.lang.OnNotifyEvent
import com.valrenia.dpl.lang.OnProtocolBecome
import com.valrenia.dpl.lang.OnProtocolCreated
import com.valrenia.dpl.lang.OnProtocolUpdated
import com.valrenia.dpl.lang.OnUpdateEvent
import com.valrenia.dpl.lang.OptionValue
import com.valrenia.dpl.lang.PartyType
import com.valrenia.dpl.lang.PartyValue
import com.valrenia.dpl.lang.PeriodValue
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolProto
import com.valrenia.dpl.lang.ProtocolReferenceValue
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.dpl.lang.ProtocolValue
import com.valrenia.dpl.lang.ResultType
import com.valrenia.dpl.lang.SequencedEvent
import com.valrenia.dpl.lang.SetValue
import com.valrenia.dpl.lang.StateValue
import com.valrenia.dpl.lang.StatesValue
import com.valrenia.dpl.lang.StructProto
import com.valrenia.dpl.lang.StructType
import com.valrenia.dpl.lang.StructValue
import com.valrenia.dpl.lang.SuccessValue
import com.valrenia.dpl.lang.SymbolValue
import com.valrenia.dpl.lang.TextValue
import com.valrenia.dpl.lang.UnionProto
import com.valrenia.dpl.lang.UnionType
import com.valrenia.dpl.lang.UnitValue
import com.valrenia.dpl.lang.Value
import com.valrenia.platform.api.models.ApiAgent
import com.valrenia.platform.api.models.ApiBecomeEvent
import com.valrenia.platform.api.models.ApiCreateEvent
import com.valrenia.platform.api.models.ApiEvent
import com.valrenia.platform.api.models.ApiEventPackageData
import com.valrenia.platform.api.models.ApiNotifyEvent
import com.valrenia.platform.api.models.ApiPartyValue
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiPrototype
import com.valrenia.platform.api.models.ApiSelectEvent
import com.valrenia.platform.api.models.ApiUnitValue
import com.valrenia.platform.api.models.ApiUpdateEvent
import com.valrenia.platform.api.models.ApiValue

import java.time.ZoneOffset

object ApiValueProducer {
    /**
     * The package's id, transaction id and timestamp come from the outer event, so every event in
     * a flattened batch shares the batch's timestamp.
     */
    fun eventToApiLedgerPackage(e: SequencedEvent<out KernelEvent>): ApiEventPackageData {
        val (id, transactionId, ke) = e
        // An OnUpdateEvent is a batch whose updates become the package's events, while any other
        // kernel event becomes a one-element list; a batch of three updates yields up to three API
        // events.
        val kernelEvents =
            when (ke) {
                is OnUpdateEvent -> ke.updates
                else -> listOf(ke)
            }
        return ApiEventPackageData().apply {
            this.id = id
            this.transactionId = transactionId
            this.timestamp = ke.timestamp.atZone(ZoneOffset.UTC)
            // mapNotNull drops any kind for which kernelEventToApiEvent returns null, so a package
            // can hold fewer events than kernelEvents, or none.
            this.events = kernelEvents.mapNotNull { kernelEventToApiEvent(it) }
        }
    }

    /**
     * Every handled kind carries refId and the converted agents, and the remaining fields depend
     * on the kind. Any other KernelEvent returns null, including an OnUpdateEvent passed here
     * directly, so batches are only expanded by eventToApiLedgerPackage.
     */
    fun kernelEventToApiEvent(event: KernelEvent): ApiEvent? =
        when (event) {
            is OnProtocolCreated ->
                ApiCreateEvent().apply {
                    this.refId = event.protocolId
                    this.agents = event.agents.map { it.toApiAgent() }
                    this.typeName = event.protocol.type.name
                    // Properties leave out the self reference and the state, party and function
                    // slots, and only the protocol's initial frame at creation is captured.
                    this.properties = event.protocol.extractProtocolFields()
                }
            is OnProtocolUpdated ->
                ApiUpdateEvent().apply {
                    this.refId = event.protocolId
                    this.agents = event.agents.map { it.toApiAgent() }
                    this.key = event.key
                    this.value = toClientValue(event.value)
                    // oldValue stays null when the event carries none; otherwise it is converted
                    // like the new value.
                    this.oldValue = event.oldValue?.let { toClientValue(it) }
                }
            is OnProtocolBecome -> {
                ApiBecomeEvent().apply {
                    this.refId = event.protocolId
                    this.agents = event.agents.map { it.toApiAgent() }
                    this.state = event.become.name
                }
            }
            is OnActionSelected -> {
                ApiSelectEvent().apply {
                    this.refId = event.protocolId
                    this.agents = event.agents.map { it.toApiAgent() }
                    this.action = event.action
                    this.arguments = event.arguments.map { toClientValue(it) }
                }
            }
            is OnNotifyEvent -> {
                ApiNotifyEvent().apply {
                    this.refId = event.protocolId
                    this.agents = event.agents.map { it.toApiAgent() }
                    this.name = event.name
                    this.arguments = event.arguments.map { toClientValue(it) }
                    // The resume value is copied into callback unchanged, without conversion.
                    this.callback = event.resume
                }
            }
            else -> null
        }

    /**
     * The agent is reduced to its user id and the raw party value.
     */
    private fun Agent.toApiAgent(): ApiAgent = ApiAgent(this.userId, this.partyValue.value)

    // Only plain data slots: the self reference, state, party and function slots are dropped
    private fun ProtocolValue.extractProtocolFields(): Map<String, ApiValue> {
        // A slot survives only when its value is none of the five excluded kinds. This matters
        // because toClientValue has no branch for PartyValue or FunctionValue and would throw on
        // them.
        return this.frame.slots
            .filterKeys { it != "this" }
            .filterValues { it !is StatesValue }
            .filterValues { it !is LegacyStatesValue }
            .filterValues { it !is StateValue }
            .filterValues { it !is PartyValue }
            .filterValues { it !is FunctionValue }
            .mapValues { toClientValue(it.value) }
    }

    /**
     * Keeps exactly the PartyValue slots, so the cast cannot fail; the self slot is kept as well
     * if it holds a party.
     */
    private fun ProtocolValue.extractProtocolParties(): Map<String, ApiPartyValue> {
        return this.frame.slots
            .filterValues { it is PartyValue }
            .mapValues { toClientParty(it.value as PartyValue) }
    }

    /**
     * Fields and parties are read from the same frame slots, while state, function and self slots
     * appear in neither.
     */
    fun protocolStateToApiProtocolState(state: ProtocolState): ApiProtocolState {
        val value = state.value
        val fields = value.extractProtocolFields()
        val parties = value.extractProtocolParties()
        // An empty state name means the protocol has no current state
        val stateName = value.state.name.ifEmpty { null }

        // refId and version pass through from the stored state, and the timestamp is its creation
        // time at UTC.
        return ApiProtocolState(
            refId = state.id,
            timestamp = state.created.atZone(ZoneOffset.UTC),
            type = value.type.name,
            parties = parties,
            state = stateName,
            version = state.version,
            fields = fields,
        )
    }

    /**
     * Each map entry becomes a pair whose key and value are both converted recursively, so an
     * ApiMapValue holds a list of pairs rather than a keyed map.
     */
    private fun toClientValue(e: Map.Entry<Value, Value>): Pair<ApiValue, ApiValue> =
        toClientValue(e.key) to toClientValue(e.value)

    /**
     * Collections and options also carry their type as a display string. A success keeps its
     * payload and a type id built from the result's parameter type, while a failure sends no
     * payload and the fixed id "Result<Any>". A symbol becomes an amount whose denomination is the
     * symbol parameter's name, and durations and periods go out as their toString text. Any
     * unlisted kind, such as a party or function value, reaches error and throws
     * IllegalStateException.
     */
    fun toClientValue(v: Value): ApiValue =
        when (v) {
            is TextValue -> ApiTextValue(v.value)
            is ListValue -> ApiListValue(v.value.map { toClientValue(it) }, v.type.toDisplayString())
            is SetValue -> ApiSetValue(v.value.map { toClientValue(it) }, v.type.toDisplayString())
            is MapValue ->
                ApiMapValue(
                    v.value.map { toClientValue(it) },
                    v.type.toDisplayString(),
                )
            is ProtocolReferenceValue -> ApiProtocolReferenceValue(v.name)
            is NumberValue -> ApiNumberValue(v.value)
            is DateTimeValue -> ApiDateTimeValue(v.value)
            is BooleanValue -> ApiBooleanValue(v.value)
            is SuccessValue ->
                ApiResultValue(
                    true,
                    toClientValue(v.payload),
                    ResultType(v.type.param()).typeId,
                )
            is FailValue -> ApiResultValue(false, null, "Result<Any>")
            is StructValue ->
                ApiStructValue(
                    v.protoRef.id,
                    v.slots.mapValues { toClientValue(it.value) },
                )
            is OptionValue -> ApiOptionValue(v.value?.let { toClientValue(it) }, v.type.toDisplayString())
            is EnumValue -> ApiEnumValue(v.protoRef.id, v.variant)
            is UnitValue -> ApiUnitValue()
            is SymbolValue -> ApiAmountValue(amount = v.value.value, denom = v.param.name)
            is DurationValue -> ApiDurationValue(v.value.toString())
            is PeriodValue -> ApiPeriodValue(v.value.toString())
            is BlobValue -> ApiBlobValue(v.dataUri)
            else -> error("Attempting to serialize value of type " + v::class.java)
        }

    /**
     * Only the party's raw value is sent.
     */
    fun toClientParty(party: PartyValue): ApiPartyValue = ApiPartyValue(party.value)

    /**
     * Each branch casts p.type to the type matching the proto kind, so a mismatch throws
     * ClassCastException. Any proto kind not listed returns null.
     */
    fun protoToApiProto(p: Proto<*>): ApiPrototype? =
        when (p) {
            is StructProto ->
                with(p.type as StructType) {
                    ApiStructPrototype(
                        name,
                        members.map {
                            // Each struct member becomes a named argument of its name and type id.
                            ApiNamedArgument(
                                it.name,
                                it.type.typeId,
                            )
                        },
                    )
                }
            is UnionProto ->
                with(p.type as UnionType) {
                    // A union lists only its member type ids, in declaration order, without names.
                    ApiUnionPrototype(
                        name,
                        types.map { it.typeId },
                    )
                }
            is EnumProto -> {
                val enumType = p.type as EnumType
                // An enum is sent as its name and variant list as given.
                ApiEnumPrototype(enumType.name, enumType.variants)
            }
            is ProtocolProto ->
                with(p.type as ProtocolType) {
                    // Protocol and action parties are all typed with PartyType's id. Variables use
                    // their own type ids, and action parameters are name and type pairs, with each
                    // action's return type sent as a type id.
                    ApiProtocolPrototype(
                        name,
                        parties.map { ApiNamedArgument(it, PartyType.typeId) },
                        variables.map { ApiNamedArgument(it.name, it.type.typeId) },
                        actions.map { action ->
                            ApiAction(
                                action.name,
                                action.type.parties.map { ApiNamedArgument(it, PartyType.typeId) },
                                action.type.parameters.map { a -> ApiNamedArgument(a.first, a.second.typeId) },
                                action.type.returnType.typeId,
                            )
                        },
                    )
                }
            is ConstProto -> {
                // The constant's value goes through toClientValue, so a constant of an unsupported
                // kind throws instead of returning null.
                ApiConstPrototype(p.name, toClientValue(p.value))
            }
            else -> {
                // Unknown prototype kinds return null, which leaves callers to decide whether to
                // skip them.
                null
            }
        }
}
