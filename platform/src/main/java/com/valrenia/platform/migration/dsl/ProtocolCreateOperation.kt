/*
 * Declares protocol creation for migrations; each call returns the operation itself, so several
 * creations can be chained.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Value

interface ProtocolCreateOperation {
    fun createProtocol(
        typeId: String,
        parties: List<PartyValue>,
        arguments: List<Value> = listOf(),
        observers: Map<String, PartyValue> = mapOf(),
        transformer: ProtocolTransformer.() -> Unit = {},
    ): ProtocolCreateOperation

    /**
     * Overload without a transformer that forwards to the main form with an empty block. Callers
     * passing only typeId and parties get an empty argument list and no observers.
     */
    fun createProtocol(
        typeId: String,
        parties: List<PartyValue>,
        arguments: List<Value> = listOf(),
        observers: Map<String, PartyValue> = mapOf(),
    ): ProtocolCreateOperation = createProtocol(typeId, parties, arguments, observers) { }
}
