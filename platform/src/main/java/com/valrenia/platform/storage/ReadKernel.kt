package com.valrenia.platform.storage

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import java.time.Instant

interface ReadKernel {
    /**
     * Null means not found; getExistingProto is the throwing variant.
     */
    fun <T : Proto<*>> getProto(
        tx: Transaction,
        protoId: ProtoId,
    ): T?

    fun getState(
        tx: Transaction,
        protocolId: ProtocolId,
        claims: Claims?,
    ): ProtocolState?

    fun getTime(): Instant
}
