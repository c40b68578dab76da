/*
 * Begins no real transaction and hands out the shared no-op TransactionStub for either mode.
 */
package com.valrenia.platform.storage

class StubTransactionManager : TransactionManager {
    override fun begin(readOnly: Boolean): Transaction = TransactionStub
}
