package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.ProtocolType

/**
 * The raw states type of a protocol.
 * @param protocolTypeId The pre-mangled protocol type ID.
 */
data class StatesEnumTypeId(val protocolTypeId: String) {
    /**
     * Computed once from protocolTypeId, which must already be mangled.
     */
    val name: String = ProtocolType.DerivedTypeId.States.derivedFrom(protocolTypeId)
}
