// Stands in for the maker's NPL engine: the standard library's ids, generic prototypes and values.
package com.valrenia.npl.stdlib

import com.valrenia.npl.lang.FieldMember
import com.valrenia.npl.lang.GenericType
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeCreator
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.Value
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeIdUtils

/**
 * Declares the ids of the core standard-library types and builds their prototypes from one shared
 * type parameter T: Optional is a union of Some and None, and NotifyResult is a union of
 * NotifySuccess and NotifyFailure. none and notifyFailure are empty structs, while some and
 * notifySuccess instantiate their generic struct with the wrapped value's type and store the value
 * under "result".
 */
const val TYPE_ID_SOME = "/lang/core/Some"
const val TYPE_ID_NONE = "/lang/core/None"
const val TYPE_ID_OPTIONAL = "/lang/core/Optional"
const val TYPE_ID_NOTIFY_SUCCESS = "/lang/core/NotifySuccess"
const val TYPE_ID_NOTIFY_FAILURE = "/lang/core/NotifyFailure"
const val TYPE_ID_NOTIFY_RESULT = "/lang/core/NotifyResult"
const val TYPE_ID_PAIR = "/lang/collection/Pair"
const val TYPE_ID_INDEXED_ELEMENT = "/lang/collection/IndexedElement"

private fun parameter(name: String): TypeInstanceRef = GenericType(name).typeInstanceRef()

private val T = parameter("T")

private fun struct(typeId: String, parameters: List<TypeInstanceRef>, vararg members: Pair<String, TypeInstanceRef>) =
    StructType(typeId, members.map { (name, type) -> FieldMember(name, type) }, parameters)

/** The generic stdlib structs whose type arguments are the types of their value members. */
enum class StdlibGenericType(val type: StructType, val valueMemberNames: List<String>) {
    SOME(struct(TYPE_ID_SOME, listOf(T), "result" to T), listOf("result")),
    NOTIFY_SUCCESS(struct(TYPE_ID_NOTIFY_SUCCESS, listOf(T), "result" to T), listOf("result")),
    PAIR(
        struct(TYPE_ID_PAIR, listOf(parameter("A"), parameter("B")), "first" to parameter("A"), "second" to parameter("B")),
        listOf("first", "second"),
    ),
    INDEXED_ELEMENT(
        struct(TYPE_ID_INDEXED_ELEMENT, listOf(T), "index" to NumberType.typeInstanceRef(), "element" to T),
        listOf("element"),
    ),
    ;

    val protoId: ProtoId get() = ProtoId.parse(type.typeId)
    val proto: StructProto get() = StructProto(type)

    companion object {
        /** The entry whose id is the root of `prototypeId`, e.g. SOME for "/lang/core/Some<Text>". */
        fun findMatchingRootType(prototypeId: String): StdlibGenericType? =
            TypeIdUtils.rootType(TaggerUtils.untagged(prototypeId)).let { root -> entries.firstOrNull { it.type.typeId == root } }
    }
}

private val noneType = struct(TYPE_ID_NONE, emptyList())
private val notifyFailureType = struct(TYPE_ID_NOTIFY_FAILURE, emptyList())

/** The stdlib prototypes a compiled program includes. */
val stdlibProtos: List<Proto<Type>>
    get() = StdlibGenericType.entries.map { it.proto } + StructProto(noneType) + StructProto(notifyFailureType) +
            UnionProto(UnionType(TYPE_ID_OPTIONAL, listOf(StdlibGenericType.SOME.type.typeInstanceRef(), noneType.typeInstanceRef()), listOf(T))) +
            UnionProto(
                UnionType(
                    TYPE_ID_NOTIFY_RESULT,
                    listOf(StdlibGenericType.NOTIFY_SUCCESS.type.typeInstanceRef(), notifyFailureType.typeInstanceRef()),
                    listOf(T),
                ),
            )

val none: Value = StructValue(noneType.typeInstanceRef(), emptyMap())

val notifyFailure: Value = StructValue(notifyFailureType.typeInstanceRef(), emptyMap())

fun some(value: Value): Value = generic(StdlibGenericType.SOME, value)

fun notifySuccess(value: Value): Value = generic(StdlibGenericType.NOTIFY_SUCCESS, value)

private fun generic(generic: StdlibGenericType, value: Value) =
    StructValue(TypeCreator.instantiate(generic.type, listOf(value.type)).typeInstanceRef(), mapOf("result" to value))
