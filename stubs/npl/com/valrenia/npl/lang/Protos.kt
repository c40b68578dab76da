// Stands in for the maker's NPL engine: prototypes, the compiled declarations a kernel stores.
package com.valrenia.npl.lang

import com.valrenia.npl.naming.TypeNameUtils

/** A prototype's id is its type's id. Every `when` over them lists the 10 leaves. */
sealed class Proto<out T : Type> {
    abstract val actualType: T

    open val protoId: ProtoId get() = ProtoId.parse(actualType.typeId)
    val type: ProtoRef get() = toRef()

    fun toRef() = ProtoRef(actualType)
}

/** `notifies` are the notifications the protocol's actions raise. */
data class ProtocolProto(override val actualType: ProtocolType, val notifies: List<ProtoId> = emptyList()) : Proto<ProtocolType>() {
    /** The compiled bodies the runtime runs; outside equality, so protos compare by their declarations. */
    internal var code: ProtocolCode? = null

    val actions: Collection<String> get() = actualType.actions.map { it.name }

    /** The one notification of this simple name, or null if there is none or more than one. */
    fun singleOrNullNotify(name: String): ProtoId? = notifies.singleOrNull { TypeNameUtils.simpleName(it.toString()) == name }
}

data class StructProto(override val actualType: StructType) : Proto<StructType>()
data class EnumProto(override val actualType: EnumType) : Proto<EnumType>()
data class IdentifierProto(override val actualType: IdentifierType) : Proto<IdentifierType>()
data class UnionProto(override val actualType: UnionType) : Proto<UnionType>()
data class FunctionProto(override val actualType: FunctionType) : Proto<FunctionType>()
data class NotificationProto(override val actualType: NotificationType) : Proto<NotificationType>()
data class StatesProto(override val actualType: StatesType) : Proto<StatesType>()

/** An action; `states` limits the states it may run in (empty: any), an obligation has a deadline. */
data class ActionProto(
    override val actualType: ActionType,
    val states: Collection<String> = emptyList(),
    val obligation: Boolean = false,
) : Proto<ActionType>()

/** A constant, under its qualified name. */
data class ConstProto(val name: String, override val actualType: Type, val value: Value) : Proto<Type>() {
    override val protoId get() = ProtoId.parse(name)
}
