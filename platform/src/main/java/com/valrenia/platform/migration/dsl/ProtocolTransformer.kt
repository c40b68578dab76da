package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue

/**
 * Convenience DSL for populating target protocols from source protocols using [Transformer.transform].
 *
 * A transforms revolves around calls to [state] with mapping functions (for arbitrary mapping functions) or
 * state mappings (for simple direct mappings of states between versions). It will fail if all required states have not
 * been mapped.
 *
 * Note that calls to [state], [add], [get], [remove], and [update] are orthogonal,
 * and will transform their respective protocol properties independently of each other (as long as no reference to a
 * syntax is made, i.e. [Transformer.syntaxReference]).
 *
 * [parties] and [observers] must also be called if the protocol has parties or observer properties.
 */
abstract class ProtocolTransformer(valueTransformer: ValueTransformer, instanceCreator: InstanceCreator) :
    Transformer<ProtocolValue, ProtocolType>(valueTransformer, instanceCreator),
    ProtocolReader {

    /**
     * All the states from the source protocol
     */
    abstract val oldStates: Set<String>

    /**
     * All the states from the target protocol
     */
    abstract val newStates: Set<String>

    /**
     * Maps old state to a new state for all old states (that are the same as new states), or explicitly using the
     * passed in Pairs.
     */
    fun state(vararg mappings: Pair<String, String>) {
        mutating = true

        // States present in both versions map to themselves, and explicit pairs override them
        // because later entries win in the map plus. Example: old {A, B}, new {A, C} and B to C
        // give {A=A, B=C}.
        val unchangedStates = ((oldStates intersect newStates).map { it to it }).toMap()

        val actualMapping = unchangedStates + mappings.toMap()

        val mappedOldStates = actualMapping.keys
        // Every old state needs a target. An explicit key that is not an old state also breaks
        // this equality.
        check(mappedOldStates == oldStates) {
            "Missing states in mappings where old states are $oldStates and mapped old states are $mappedOldStates"
        }
        val mappedNewStates = actualMapping.values.toSet()
        // Every new state must be reached by some mapping. Several old states may share one new
        // state.
        check(mappedNewStates == newStates) {
            "Missing states in mappings where new states are $newStates and mapped new states are $mappedNewStates"
        }

        // getValue cannot miss, because the keys were just checked to equal oldStates.
        state { oldState -> actualMapping.getValue(oldState) }
    }

    abstract val isStateTransformerInitialized: Boolean
    abstract fun state(block: (String) -> String)
    abstract fun parties(vararg parties: PartyValue)
    abstract fun observers(observers: Map<String, PartyValue>)
}
