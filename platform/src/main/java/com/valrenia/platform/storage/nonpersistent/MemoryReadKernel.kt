/*
 * Answers reads for the in-memory storage: protos come from the proto cache, the time from the
 * injected clock, and protocol states from the states store. getState loads the current state and
 * may rebuild its states slot before applying the claims check. It returns null when the state is
 * missing or not visible with the given claims.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.TypeId
import com.valrenia.npl.lang.runtime.ImmutableFrame
import com.valrenia.platform.storage.ProtoCache
import com.valrenia.platform.storage.ReadKernel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryStates
import com.valrenia.platform.storage.nonpersistent.stores.isAccessibleWithClaims
import java.time.Clock
import java.time.Instant

internal class MemoryReadKernel(
    private val protoCache: ProtoCache,
    private val states: MemoryStates,
    private val clock: Clock,
) : ReadKernel {
    override fun <T : Proto<*>> getProto(tx: Transaction, protoId: ProtoId): T? {
        // The cast is unchecked, so asking for the wrong T fails only where the caller uses the
        // result.
        @Suppress("UNCHECKED_CAST")
        return protoCache.get(tx, protoId) as T?
    }

    override fun getState(
        tx: Transaction,
        protocolId: ProtocolId,
        claims: Claims?,
    ): ProtocolState? {
        val protocolState = this.states.selectCurrentStateById(tx, protocolId) ?: return null

        val value = protocolState.value.frame.slots["states"]

        // A states value without a type name is rebuilt with a type derived from the protocol type
        val statesValue: StatesValue? =
            if (value is StatesValue && value.type.name.isEmpty()) {
                // The protocol's own type name supplies the TypeId from which buildTypeId derives
                // the states type, and the existing entries are kept as they are.
                val type = TypeId.parse(protocolState.value.type.name)
                StatesValue(
                    StatesType(
                        StatesType.buildTypeId(type),
                        value.values,
                    ).typeInstanceRef(),
                )
            } else {
                null
            }

        if (statesValue != null) {
            // toMutableMap gives a new map, so the stored frame keeps its original slot; id, type,
            // created, tasks and version are carried over unchanged.
            val mutableSlots = protocolState.value.frame.slots.toMutableMap()
            mutableSlots["states"] = statesValue
            val rebuiltState = ProtocolState(
                protocolState.id,
                ProtocolValue(
                    protocolState.value.id,
                    protocolState.value.type,
                    ImmutableFrame(mutableSlots),
                ),
                protocolState.created,
                protocolState.tasks,
                version = protocolState.version,
            )
            // A null claims value skips the access check, and the check runs on the rebuilt state,
            // not the stored one.
            return if (claims == null || isAccessibleWithClaims(rebuiltState, claims)) {
                rebuiltState
            } else {
                null
            }
        }
        return if (claims == null || isAccessibleWithClaims(protocolState, claims)) {
            protocolState
        } else {
            null
        }
    }

    override fun getTime(): Instant = clock.instant()
}
