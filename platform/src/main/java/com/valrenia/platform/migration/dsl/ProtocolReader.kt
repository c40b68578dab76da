package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.Value

/**
 * Read-only view of a source protocol during migration. currentState and activeState both describe
 * the active state; currentState is the deprecated name and is kept so existing migrations still
 * compile.
 */
interface ProtocolReader {
    /**
     * The [ProtocolId] of the protocol that was read.
     */
    val id: ProtocolId

    /**
     * The [ProtocolReferenceValue] for the protocol that was read.
     */
    val reference: ProtocolReferenceValue

    /**
     * The [PartyValue]s of the protocol that was read.
     */
    val parties: List<PartyValue>

    /**
     * The observer parties of the protocol that was read.
     */
    val observers: Map<String, PartyValue>

    /**
     * Gets the given property from the source protocol.
     * @param propertyName The name of the property to get.
     * @return The value of the property as type [T]
     */
    operator fun <T : Value> get(propertyName: String): T

    /**
     * The active state of the protocol that was read.
     */
    @Deprecated("'currentState' has been renamed to 'activeState'", ReplaceWith("activeState"))
    val currentState: String

    /**
     * The active state of the protocol that was read.
     */
    val activeState: String
}
