// Stands in for the maker's NPL engine: types, type references, members and annotations.
package com.valrenia.npl.lang

import com.valrenia.npl.naming.DerivedTypeNameUtils
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeIdUtils
import com.valrenia.npl.naming.TypeNameUtils

/**
 * A reference to a type. References are equal when their type ids are: an instance id carries the
 * type arguments ("/lang/core/Some<Text>"), while a Type's own typeId is its name.
 */
abstract class TypeRef {
    @get:JvmName("resolvedType")
    val resolved: Type get() = resolve()

    /** Lets `TypeInstanceRef::getResolved` be written as a method reference. */
    fun getResolved(): Type = resolved

    protected abstract fun resolve(): Type

    open val typeId: String get() = resolved.typeId
    open val name: String get() = resolved.name
    open val actualType: Type get() = resolved

    open fun toDisplayString(): String = resolved.toDisplayString()

    final override fun equals(other: Any?) = other is TypeRef && other.typeId == typeId
    final override fun hashCode() = typeId.hashCode()
    override fun toString() = typeId

    companion object {
        /** The Text type, e.g. the key type of maps that are written as JSON objects. */
        val textValue: TypeRef get() = TextType.typeInstanceRef()
    }
}

abstract class TypeInstanceRef : TypeRef()

/** Refers to a type through a reference that resolves it. */
class DirectTypeInstanceRef(val ref: TypeRef) : TypeInstanceRef() {
    override fun resolve() = ref.resolved
    override val typeId get() = ref.typeId
}

/** A generic type with its type arguments substituted by position. */
class PositionalSubstituteRef(private val type: Type) : TypeRef() {
    val typeArguments: List<TypeInstanceRef> get() = type.typeArguments
    override fun resolve() = type
    override val typeId get() = TypeIdUtils.buildTypeId(type.typeId, typeArguments.map { it.typeId })
}

internal class ResolvedTypeRef(private val type: Type) : TypeRef() {
    override fun resolve() = type
}

object AnyTypeRef : TypeInstanceRef() {
    override fun resolve() = AnyType
}

/**
 * A reference to a prototype. Built from a type it resolves to that type; built from an id only,
 * the type must be loaded through the kernel (runtime), and `resolved` throws.
 */
class ProtoRef private constructor(val protoId: ProtoId, private val load: () -> Type?) : TypeInstanceRef() {
    constructor(protoId: ProtoId) : this(protoId, { null })
    constructor(type: Type) : this(ProtoId.parse(type.typeId), { type })

    /** The compiler refers to declarations through their id and resolves them once all are built. */
    internal constructor(protoId: ProtoId, load: () -> Type, @Suppress("UNUSED_PARAMETER") lazy: Boolean) : this(protoId, load)

    private val type: Type? by lazy { load() }

    val prototypeId: String get() = protoId.toString()

    override val typeId get() = prototypeId
    override val name get() = type?.name ?: TypeIdUtils.rootType(prototypeId)

    override fun resolve() = type ?: error("Prototype '$protoId' is not loaded")

    override fun toDisplayString() = type?.toDisplayString() ?: TaggerUtils.untagged(prototypeId)
}

interface Member {
    val name: String
    val type: TypeInstanceRef
    val public: Boolean
}

data class FieldMember(
    override val name: String,
    override val type: TypeInstanceRef,
    override val public: Boolean = true,
) : Member

data class Parameter(val name: String, val type: TypeInstanceRef)

/** An action of a protocol; its type resolves to an ActionType. Annotations are names: "api", "multinode". */
data class Action(val name: String, val type: TypeRef, val annotations: Set<String> = emptySet())

fun ProtocolType.hasApiAnnotation() = API in annotations

fun Action.hasApiAnnotation() = API in annotations

fun hasMultinodeAnnotation(annotations: Collection<String>) = MULTINODE in annotations

fun hasMultinodeAnnotation(action: Action) = hasMultinodeAnnotation(action.annotations)

@JvmName("hasMultinodeAnnotationOf")
fun Action.hasMultinodeAnnotation() = hasMultinodeAnnotation(annotations)

private const val API = "api"
private const val MULTINODE = "multinode"

/**
 * The types. Every `when` over them lists the 33 leaves; CollectionType is not a leaf. Types are
 * ordered by type id, and `toString` is the type id.
 */
sealed class Type : Comparable<Type> {
    abstract val name: String
    open val typeArguments: List<TypeInstanceRef> get() = emptyList()
    open val typeId: String get() = name

    fun simpleName(): String = TypeNameUtils.simpleName(name)

    open fun toDisplayString(): String =
        TypeIdUtils.buildTypeId(TaggerUtils.untagged(name), typeArguments.map { it.toDisplayString() })

    fun typeInstanceRef(): TypeInstanceRef =
        DirectTypeInstanceRef(if (typeArguments.isEmpty()) ResolvedTypeRef(this) else PositionalSubstituteRef(this))

    /** Declared in user code: a package path that is not the standard library's. */
    fun isUserDefinedType(resolveAliases: Boolean): Boolean =
        (if (resolveAliases && this is MetaType) type else this).name.let { it.startsWith("/") && !it.startsWith("/lang/") }

    final override fun toString() = typeId

    override fun compareTo(other: Type) = compareValuesBy(this, other, { it.typeId }, { it.javaClass.name })
}

sealed class CollectionType : Type()

object AnyType : Type() { override val name = "Any" }
object BlobType : Type() { override val name = "Blob" }
object BooleanType : Type() { override val name = "Boolean" }
object DateTimeType : Type() { override val name = "DateTime" }
object DurationType : Type() { override val name = "Duration" }
object LocalDateType : Type() { override val name = "LocalDate" }
object NumberType : Type() { override val name = "Number" }
object PartyType : Type() { override val name = "Party" }
object PeriodType : Type() { override val name = "Period" }
object TextType : Type() { override val name = "Text" }
object UnitType : Type() { override val name = "Unit" }
object TestType : Type() { override val name = "Test" }
object UnknownType : Type() { override val name = "Unknown" }

/** The type of one state of a protocol. */
object StateType : Type() { override val name = "State" }

data class BuiltinReferenceType(override val name: String) : Type()

/** A type parameter such as T. */
data class GenericType(override val name: String) : Type()

/** The unit name of a symbol, e.g. "USD". */
data class NameType(override val name: String) : Type()

data class MetaType(val type: Type) : Type() { override val name get() = type.name }

data class ListType(val elementType: TypeInstanceRef) : CollectionType() {
    override val name get() = "/lang/collection/List"
    override val typeArguments get() = listOf(elementType)
}

data class SetType(val elementType: TypeInstanceRef) : CollectionType() {
    override val name get() = "/lang/collection/Set"
    override val typeArguments get() = listOf(elementType)
}

data class MapType(val keyType: TypeInstanceRef, val valueType: TypeInstanceRef) : Type() {
    override val name get() = "Map"
    override val typeArguments get() = listOf(keyType, valueType)
}

data class LegacyOptionType(val elementType: TypeInstanceRef) : Type() {
    override val name get() = "Option"
    override val typeArguments get() = listOf(elementType)
}

data class SymbolType(val typeArgument: TypeInstanceRef) : Type() {
    override val name get() = "Symbol"
    override val typeArguments get() = listOf(typeArgument)
}

data class EnumType(override val name: String, val variants: List<String>) : Type()

data class IdentifierType(override val name: String) : Type()

data class StructType(
    override val name: String,
    val members: List<FieldMember>,
    override val typeArguments: List<TypeInstanceRef> = emptyList(),
) : Type() {
    fun memberNames() = members.map { it.name }
}

/** Not a DisjointType: code that checks for DisjointType first must not catch unions. */
data class UnionType(
    override val name: String,
    val types: List<TypeInstanceRef>,
    override val typeArguments: List<TypeInstanceRef> = emptyList(),
) : Type() {
    /** Any, or a member type: the same type, an instance of the same generic type, or one a member union accepts. */
    fun accepts(type: TypeInstanceRef): Boolean =
        type.typeId == AnyType.typeId || types.any { member ->
            TypeIdUtils.rootType(member.typeId) == TypeIdUtils.rootType(type.typeId) || (member.resolved as? UnionType)?.accepts(type) == true
        }

    /** The member types, with the members that are unions named in `names` replaced by their own members. */
    fun flattenTypes(names: Set<String>): Collection<TypeInstanceRef> =
        types.flatMap { ref -> (ref.resolved as? UnionType)?.takeIf { it.name in names }?.flattenTypes(names) ?: listOf(ref) }
}

data class DisjointType(override val name: String, val types: List<TypeRef>) : Type()

data class FunctionType(
    override val name: String,
    val parameters: List<Parameter>,
    val returnType: TypeInstanceRef,
) : Type() {
    val result: TypeInstanceRef get() = returnType
}

data class NotificationType(val function: FunctionType, val annotations: Set<String> = emptySet()) : Type() {
    override val name get() = function.name
}

/** The type of an action: named "<protocol type id>/<action>", so its simple name is the action name. */
data class ActionType(
    override val name: String,
    val parameters: List<Parameter>,
    val returnType: TypeInstanceRef,
    val parties: List<String>,
) : Type() {
    fun actionParties(): List<Pair<String, TypeInstanceRef>> = parties.map { it to PartyType.typeInstanceRef() }
}

/** The states a protocol may be in; named "<protocol type id>.States". */
data class StatesType(override val name: String, val values: List<StateValue>) : Type() {
    fun stateValue(name: String): StateValue? = values.firstOrNull { it.name == name }

    companion object {
        fun buildTypeId(protocolTypeId: TypeId) = ProtocolType.DerivedTypeId.States.derivedFrom(protocolTypeId.name)
    }
}

data class ProtocolType(
    override val name: String,
    val parties: List<String>,
    val parameters: List<Parameter> = emptyList(),
    val fields: List<Member> = emptyList(),
    val actions: List<Action> = emptyList(),
    val states: TypeRef = StatesType(DerivedTypeId.States.derivedFrom(name), emptyList()).typeInstanceRef(),
    val annotations: Set<String> = emptySet(),
) : Type() {
    /** Types named after a protocol type: "<protocol type id>.<simpleName>". */
    enum class DerivedTypeId {
        States,
        PartyId,
        ;

        val simpleName: String get() = name

        fun derivedFrom(outer: String) = DerivedTypeNameUtils.buildDerivedTypeName(outer, simpleName)
    }

    companion object {
        /** Observers are kept in a protocol's "observers" slot as a Map<Text, Party>. */
        val observersType: Type get() = MapType(TextType.typeInstanceRef(), PartyType.typeInstanceRef())
        val observersMember: Member get() = FieldMember("observers", observersType.typeInstanceRef(), public = false)
    }
}
