/*
 * Builds a struct transformer for one struct value from the current and target struct types, the
 * executor's value transformer and instance creator, and the proto lookup. It then runs the
 * supplied action on the transformer and returns that same instance.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Type

/**
 * Internal lambda for executing struct transform operations.
 */
private class StructTransformLambda(
    private val currentProto: StructProto,
    private val targetProto: StructProto,
    private val executor: MigrationExecutor,
    private val getProto: (String) -> Type,
    private val action: (StructTransformer) -> Unit,
) : (StructValue) -> StructTransformerImpl {
    override fun invoke(v: StructValue): StructTransformerImpl {
        // Both protos' actual types are cast to StructType, so a non-struct actual type throws a
        // ClassCastException here.
        val transformer =
            StructTransformerImpl(
                v,
                currentProto.actualType as StructType,
                targetProto.actualType as StructType,
                executor.valueTransformer,
                executor.instanceCreator,
                getProto,
            )
        action(transformer)
        return transformer
    }
}
