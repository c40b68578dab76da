package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.storage.DeleteResult
import com.valrenia.platform.storage.KernelAnonymization
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryStates
import java.time.Instant

class MemoryKernelAnonymization(private val states: MemoryStates) : KernelAnonymization {
    /**
     * Only historical states are deleted, with the bounds of getHistoricalStatesBy; commands and
     * notifications stay, so both their counts are 0.
     */
    override fun deleteHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: Instant?,
        until: Instant?,
    ): DeleteResult {
        return DeleteResult(0, states.deleteHistorical(tx, protocolId, from, until), 0)
    }
}
