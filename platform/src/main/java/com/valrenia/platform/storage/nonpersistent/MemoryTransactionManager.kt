/*
 * Starts in-memory transactions, read-only ones when asked and writable ones otherwise, each with
 * its own store copies.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.TransactionManager

internal class MemoryTransactionManager : TransactionManager {
    override fun begin(readOnly: Boolean): Transaction =
        if (readOnly) {
            MemoryTransaction(true)
        } else {
            MemoryTransaction()
        }
}
