/*
 * Carries the inputs for one protocol creation: parties, arguments, named observers and a
 * ProtocolTransformer block.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Value

data class ProtocolCreateTransform(
    val parties: List<PartyValue>,
    val arguments: List<Value>,
    val observers: Map<String, PartyValue>,
    val transformer: ProtocolTransformer.() -> Unit,
)
