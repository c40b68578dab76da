/*
 * Builds a migrated struct value from an old one: old field values are read by name from its
 * slots, and field conversion is left to the StructTransformer base. makeStruct first requires
 * that the old and new types have the same number of type arguments. It then takes the transformed
 * field values and maps each old type argument to its migrated type through
 * Transformer.migratedValues, trying the argument's own id before its resolved id. Finally it
 * creates the struct from the new type's proto. Type arguments are read only when the old value's
 * type is a direct reference to a positional substitute; any other form yields none.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DirectTypeInstanceRef
import com.valrenia.npl.lang.FieldMember
import com.valrenia.npl.lang.PositionalSubstituteRef
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value

class StructTransformerImpl(
    private val oldValue: StructValue,
    override val oldType: StructType,
    override val newType: StructType,
    valueTransformer: ValueTransformer,
    instanceCreator: InstanceCreator,
    private val getProto: (String) -> Type?,
) : StructTransformer(valueTransformer, instanceCreator) {
    override val description: String
        get() = "struct"

    override fun typeMembers(t: StructType): List<FieldMember> {
        return t.members
    }

    /**
     * The cast is unchecked, so a slot of another Value subtype only fails where the caller uses
     * it.
     */
    override fun <T : Value> get(propertyName: String): T {
        return oldValue.slots[propertyName] as T
    }

    override fun typeNames(t: StructType): List<String> {
        return t.members.map { it.name }
    }

    fun makeStruct(): StructValue {
        // The check runs before any field is transformed, so mismatched types fail early.
        if (oldType.typeArguments.size != newType.typeArguments.size) {
            throw IllegalStateException(
                "current `${oldType.typeId}` and target `${newType.typeId}` type arguments arity mismatch",
            )
        }

        val newValues = transformedValues()

        // Each old type argument must already have a migrated entry; otherwise
        // MissingMigratedValue is thrown.
        val newTypeArguments =
            oldTypeArguments.map { oldTypeArgument ->
                Transformer.migratedValues[oldTypeArgument.typeId]?.type
                    ?: Transformer.migratedValues[oldTypeArgument.resolved.typeId]?.type
                    ?: throw MissingMigratedValue(oldTypeArgument.typeId)
            }
        return Creator.createStruct(
            StructProto(newType),
            newValues,
            newTypeArguments,
        )
    }

    private val oldTypeArguments: List<TypeInstanceRef>
        get() =
            when (oldValue.type) {
                is DirectTypeInstanceRef ->
                    when ((oldValue.type as DirectTypeInstanceRef).ref) {
                        is PositionalSubstituteRef ->
                            ((oldValue.type as DirectTypeInstanceRef).ref as PositionalSubstituteRef).typeArguments
                        else -> emptyList()
                    }
                else -> emptyList()
            }
}
