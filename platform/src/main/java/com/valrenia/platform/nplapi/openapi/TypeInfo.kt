/*
 * Holds the protocols, actions and named types gathered for schema generation in sorted sets, so
 * iteration follows their ordering and elements that compare equal appear only once.
 */
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Type

import java.util.SortedSet

data class TypeInfo(
    val protocols: SortedSet<Proto<ProtocolType>>,
    val actions: SortedSet<ActionType>,
    val namedTypes: SortedSet<Type>,
)
