/*
 * Rewrites a value tree by looking up each value's prototype id in the replacement maps given to
 * the constructor. Protocol references get a new proto id, while enums, identifiers and structs go
 * through their replacement functions. Lists, sets and maps are rebuilt from recursively
 * transformed elements. A value with no matching entry, or whose function returns null, is
 * returned unchanged.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.IdentifierValue
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Value

/**
 * A utility class to walk values and transform them using the registered replacements.
 */
class ValueTransformer(
    private val protocolReplacements: Map<ProtoId, ProtoId>,
    private val structReplacements: Map<ProtoId, (StructValue) -> StructTransformerImpl?>,
    private val identifierReplacements: Map<ProtoId, (IdentifierValue) -> IdentifierValue?>,
    private val enumReplacements: Map<ProtoId, (EnumValue) -> EnumValue?>,
) {
    /**
     * The struct lookup prefers the generic type id with its original type arguments and falls
     * back to the plain type id. The returned transformer then builds the struct through
     * makeStruct.
     */
    fun withTransformations(v: Value): Value =
        when (v) {
            is ProtocolReferenceValue ->
                protocolReplacements[v.type.protoId]?.let { newProtoId ->
                    ProtocolReferenceValue(v.id, ProtoRef(newProtoId))
                } ?: v
            is EnumValue ->
                enumReplacements[v.type.protoId]?.invoke(v) ?: v
            is StructValue ->
                (structReplacements[ProtoId.parse(v.genericTypeWithOriginalTypeArguments()?.typeId ?: v.type.typeId)]?.invoke(v))?.makeStruct()
                    ?: v
            is IdentifierValue ->
                identifierReplacements[ProtoId.parse(v.type.typeId)]?.invoke(v) ?: v
            is ListValue ->
                Creator.createList(v.value.map(::withTransformations))
            is SetValue ->
                Creator.createSet(v.value.map(::withTransformations))
            is MapValue ->
                Creator.createMap(
                    v.value.map {
                        // Keys are transformed too, so two keys that become equal collapse in
                        // toMap, and the later entry is kept.
                        withTransformations(it.key) to withTransformations(it.value)
                    }.toMap(),
                )
            else -> v
        }
}
