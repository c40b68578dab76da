/*
 * Deletes one protocol's historical states between nullable from and until instants, returning
 * counts of removed records.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.ProtocolId
import java.time.Instant

interface KernelAnonymization {
    fun deleteHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: Instant?,
        until: Instant?,
    ): DeleteResult
}
