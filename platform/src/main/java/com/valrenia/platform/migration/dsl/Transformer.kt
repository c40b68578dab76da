/*
 * Builds the property values of a migrated instance: DSL calls queue deletions, replacements and
 * additions, and transformedValues reads every old-type property through get and applies the
 * queued steps in that order. Properties that are not replaced are passed through valueTransformer
 * before they are copied. The result is then checked against the new type's member names. The
 * shared migratedValues map records each migrated value under its old value's type id.
 */
package com.valrenia.platform.migration.dsl

import com.google.common.collect.Sets
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.Value

abstract class Transformer<V, T : Type>(
    private val valueTransformer: ValueTransformer,
    private val instanceCreator: InstanceCreator,
) : InstanceCreator by instanceCreator {
    protected abstract val oldType: T
    protected abstract val newType: T
    /**
     * Set to true by delete, replace and putAll; put also sets it, because it goes through putAll.
     */
    var mutating: Boolean = false
        protected set
    private val toDelete: MutableList<String> = mutableListOf()
    private val toReplace: MutableList<ReplaceBlock<Transformer<V, T>>> = mutableListOf()
    private val toPut = mutableListOf<Transformer<V, T>.() -> Map<String, Value>>()

    abstract operator fun <T : Value> get(propertyName: String): T

    fun put(
        name: String,
        block: Transformer<V, T>.() -> Value,
    ) {
        // The block is not run here; it runs when transform runs, together with the other queued
        // puts.
        putAll {
            mapOf(name to block(this))
        }
    }

    fun delete(vararg names: String) {
        mutating = true
        names.forEach { toDelete.add(it) }
    }

    fun <S : Value> replace(
        name: String,
        block: Transformer<V, T>.(S) -> Value,
    ) {
        mutating = true
        // The cast is unchecked, so a wrong S fails with ClassCastException only when the
        // replacement runs.
        @Suppress("UNCHECKED_CAST")
        toReplace.add(ReplaceBlock<Transformer<V, T>>(name) { block(this, it as S) })
    }

    private data class ReplaceBlock<F>(val name: String, val block: F.(Value) -> Value)

    fun putAll(block: Transformer<V, T>.() -> Map<String, Value>) {
        mutating = true
        toPut.add(block)
    }

    protected abstract fun typeMembers(t: T): List<Member>

    protected abstract val description: String

    fun <V : Value> withTransformations(
        v: V,
        apply: (V) -> Value,
    ): Value {
        @Suppress("UNCHECKED_CAST")
        val transformation = valueTransformer.withTransformations(v) as V
        return apply(transformation)
    }

    private fun transform(old: Map<String, Value>): Map<String, Value> {
        val result = old.toMutableMap()
        toDelete.forEach {
            // Deleting a name that is not present throws, whether the name is unknown or was
            // already deleted.
            if (!result.keys.remove(it)) {
                throw DeleteUnknownPropertyException(it, description, oldType.typeId, newType.typeId)
            }
        }
        val valueReplacements = toReplace.map { it.name }

        // Only copy values that are not replaced
        result.filterKeys { !valueReplacements.contains(it) }.forEach { (k, v) ->
            if (typeMembers(newType).none { it.name == k }) {
                // Any old property kept after deletes and not replaced must also exist in the new
                // type.
                throw DispensablePropertyException(k, description, oldType.typeId, newType.typeId)
            }
            // A later value whose type id is already a key overwrites the earlier entry in
            // migratedValues.
            valueTransformer.withTransformations(v).also {
                migratedValues[v.type.typeId] = it
                result.replace(k, it)
            }
        }
        // Call all the replace sequentially
        toReplace.forEach { block ->
            val name = block.name
            // Deletes run first, so replacing a deleted name throws here.
            if (!result.keys.contains(name)) {
                throw DispensablePropertyException(name, description, oldType.typeId, newType.typeId)
            }
            // The block receives the original value from old, not a migrated copy.
            val oldValue = old.getValue(name)
            val newValue = block.block(this, oldValue)
            migratedValues[oldValue.type.typeId] = newValue
            result[name] = newValue
        }

        // Every put block is evaluated before any map is merged, and a put overwrites a copied or
        // replaced value with the same key.
        toPut.map {
            it(this)
        }.forEach { map ->
            map.keys.firstOrNull { k ->
                typeMembers(newType).none { it.name == k }
            }?.let {
                throw DispensablePropertyException(it, description, oldType.typeId, newType.typeId)
            }

            result.putAll(map)
        }

        return result
    }

    protected abstract fun typeNames(t: T): List<String>

    @Suppress("complexity:MaxLineLength")
    protected fun transformedValues(): Map<String, Value> {
        val oldValues = typeNames(oldType).associateWith {
            get<Value>(it)
        }
        val newValues = transform(oldValues)
        val newNames = typeNames(newType)
        val newValueKeys = newValues.keys
        val newNameSet = newNames.toSet()
        // Yields the new names that have no value; for example, new names {a, b} with result keys
        // {a} give {b}.
        val diff = Sets.difference(newNameSet, newValueKeys)
        if (diff.isNotEmpty()) {
            throw MissingPropertyException(diff, description, oldType.typeId, newType.typeId)
        }
        if (newValueKeys != newNameSet) {
            throw IllegalStateException("Unknown error occurred during transformation.")
        }
        return newValues
    }

    companion object {
        /**
         * Shared by every Transformer instance and never cleared in this class, so entries build
         * up across transformations.
         */
        internal val migratedValues: MutableMap<String, Value> = mutableMapOf()
    }
}
