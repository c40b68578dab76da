/*
 * Pairs a ProtocolId with a ProtoId so both can be handled as one value.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue

data class ProtocolIdAndProtoId(
    val protocolId: ProtocolId,
    val protoId: ProtoId,
) {
    /**
     * Takes the id and the type's protoId directly from a reference value.
     */
    constructor(ref: ProtocolReferenceValue) : this(ref.id, ref.type.protoId)
}
