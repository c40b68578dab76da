package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.storage.DeleteResult
import com.valrenia.platform.storage.KernelAnonymization
import com.valrenia.platform.storage.Transaction
import java.time.Instant

class MemoryKernelAnonymization : KernelAnonymization {
    /**
     * Always throws UnsupportedOperationException whatever the from and until bounds, so
     * historical states are never deleted here.
     */
    override fun deleteHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: Instant?,
        until: Instant?,
    ): DeleteResult {
        throw UnsupportedOperationException()
    }
}
