/*
 * A transaction whose commit and rollback do nothing, usable wherever a handle is required.
 */
package com.valrenia.platform.storage

object TransactionStub : Transaction {
    override fun commit() = Unit

    override fun rollback() = Unit
}
