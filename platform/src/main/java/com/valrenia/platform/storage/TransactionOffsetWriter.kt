/*
 * Declares a single-method sink that records a transaction offset as a Long.
 */
package com.valrenia.platform.storage

interface TransactionOffsetWriter {
    fun put(offset: Long)
}
