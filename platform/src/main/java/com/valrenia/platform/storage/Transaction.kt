/*
 * A transaction handle that TransactionManager ends through either commit or rollback.
 */
package com.valrenia.platform.storage

interface Transaction {
    fun commit()

    fun rollback()
}
