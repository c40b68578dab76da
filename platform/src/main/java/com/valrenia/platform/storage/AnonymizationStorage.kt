package com.valrenia.platform.storage

import com.valrenia.npl.lang.ProtocolId
import java.time.Instant

/**
 * from and until are independent bounds; passing null for both removes historic versions across
 * all times.
 */
interface AnonymizationStorage {
    /**
     *  Remove historic versions of a protocol.
     *
     * @param tx The transaction to use
     * @param protocolId The id of the protocol to delete
     * @param from optional start time for removing, null for all times
     * @param until optional end time for removing, null for all times
     */
    fun deleteHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: Instant?,
        until: Instant?,
    ): DeleteResult
}
