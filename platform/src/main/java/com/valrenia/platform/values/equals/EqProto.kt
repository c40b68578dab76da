package com.valrenia.platform.values.equals

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolType

/**
 * Structural equality of two prototypes: same kind and same declaration. Types a declaration
 * refers to are compared by id; a protocol's states and action signatures, held behind
 * references, are compared by their resolved types.
 */
fun eqProto(a: Proto<*>, b: Proto<*>): Boolean {
    if (a != b) return false
    val current = a.actualType as? ProtocolType ?: return true
    val target = b.actualType as ProtocolType
    return current.states.resolved == target.states.resolved &&
        current.actions.map { it.type.resolved } == target.actions.map { it.type.resolved }
}
