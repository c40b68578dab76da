/*
 * Extension predicates that decide which protocol members, actions, protocols and types the
 * platform API exposes, and whether a caller may invoke an action at this moment. Action checks
 * combine state matching, obligation deadlines and party membership, read from the protocol's
 * states, tasks, metadata and parties. Type helpers classify builtins, recognise the derived state
 * and party-id enumerations by their inner type name, and key union variants by untagged name.
 */
package com.valrenia.platform.nplapi

import com.valrenia.npl.lang.Action
import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.MetaType
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.hasApiAnnotation
import com.valrenia.npl.lang.runtime.builtins.Builtins
import com.valrenia.npl.naming.DerivedTypeNameUtils
import com.valrenia.npl.naming.TaggerUtils
import java.time.Instant

/**
 * Unwraps each builtin's meta type, so isBuiltinType can still match builtins whose names fail its
 * path checks.
 */
private val builtins = Builtins.builtinTypes.values.map { it.typeRef.actualType as MetaType }.map { it.type }

private val unsupported = listOf(
    "Test",
    "Functional",
)

fun Member.isExposedField() = (this.public) && name !in ProtocolValue.predefinedMemberNames

fun Action.isExposedAction() = this.hasApiAnnotation()

fun ActionProto.matchesState(state: StateValue) = this.states.isEmpty() || state.name in this.states

/**
 * Non-obligations always pass. For an obligation, the deadline is the task instant keyed by the
 * action's simple name, and getValue throws if no such task exists. Without metadata the current
 * time is compared, so a deadline already past fails.
 */
fun ActionProto.isWithinTimeframe(state: ProtocolState) = if (!this.obligation) true else {
    val obligationTime = state.tasks.getValue((this.actualType as ActionType).simpleName()).instant
    val modified = state.metadata?.modified ?: Instant.now()
    modified < obligationTime
}

/**
 * Keeps only the parties whose key appears among this action's parties, then passes if any of
 * those party values matches the agent's claims.
 */
fun ActionProto.isPartyToAction(value: ProtocolValue, agent: MultiAgent) = value
    .parties()
    .filterKeys { participant ->
        (this.actualType as ActionType)
            .actionParties()
            .any { it.first == participant }
    }
    .values
    .any { (it as PartyValue).matches(agent.claims) }

fun ProtocolType.isExposedProtocol() = this.hasApiAnnotation()

/**
 * The three rejected names must be tested first: the /lang/ prefix rule would accept Pair and
 * NotifyResult, and the no-leading-slash rule would accept Map.
 */
fun Type.isBuiltinType() = when {
    this.name == "/lang/collection/Pair" -> false
    this.name == "/lang/core/NotifyResult" -> false
    this.name == "Map" -> false
    this.name.startsWith("/lang/") -> true
    !this.name.startsWith("/") -> true
    this in builtins -> true
    this is EnumType && this.isProtocolStatesEnum() -> true
    else -> false
}

fun Type.isUnsupportedType() = this.name in unsupported

fun ProtocolType.hasStates() = (this.states.resolved as? StatesType)?.values?.isNotEmpty() ?: false

fun ProtocolType.stateNames() = (this.states.resolved as? StatesType)?.values?.map { it.name } ?: emptyList()

fun EnumType.isProtocolStatesEnum() =
    DerivedTypeNameUtils.isDerivedTypeName(this.name) && DerivedTypeNameUtils.innerTypeName(this.name) == ProtocolType.DerivedTypeId.States.simpleName

fun EnumType.isProtocolPartyIdEnum() =
    DerivedTypeNameUtils.isDerivedTypeName(this.name) && DerivedTypeNameUtils.innerTypeName(this.name) == ProtocolType.DerivedTypeId.PartyId.simpleName

fun EnumType.protocolName() = if (this.isProtocolStatesEnum() || this.isProtocolPartyIdEnum()) {
    DerivedTypeNameUtils.outerTypeName(this.simpleName())
} else {
    error("$this is not a protocol derived type enumeration")
}

/**
 * Keys each flattened variant by its untagged type id; if two variants share that key, associateBy
 * keeps the later one.
 */
fun UnionType.enumVariantMap(): Map<String, TypeInstanceRef> =
    flattenTypes(setOf("/lang/core/Optional", "/lang/core/NotifyResult"))
        .associateBy { typeEnumName(it.typeId) }

fun typeEnumName(typeId: String): String = TaggerUtils.untagged(typeId)
