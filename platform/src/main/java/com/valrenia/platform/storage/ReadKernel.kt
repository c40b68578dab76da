/*
 * Declares transactional reads of protos and protocol states, which return null for a missing
 * entry, plus a clock read; the two extensions turn that null into a runtime error.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.runtime.UnknownProtocolRuntimeErrorException
import com.valrenia.npl.lang.runtime.UnknownPrototypeRuntimeErrorException
import java.time.Instant

interface ReadKernel {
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

/**
 * Use this where absence is an error: a null from getProto becomes an
 * UnknownPrototypeRuntimeErrorException carrying the requested id.
 */
fun <T : Proto<*>> ReadKernel.getExistingProto(
    tx: Transaction,
    protoId: ProtoId,
): T = getProto<T>(tx, protoId) ?: throw UnknownPrototypeRuntimeErrorException(protoId)

/**
 * This follows the same pattern for protocol state, and the claims are passed through to getState.
 */
fun ReadKernel.getExistingProtocolState(
    tx: Transaction,
    protocolId: ProtocolId,
    claims: Claims?,
): ProtocolState = getState(tx, protocolId, claims) ?: throw UnknownProtocolRuntimeErrorException(protocolId)
