/*
 * Declares a closeable history client that offers only a readiness check.
 */
package com.valrenia.platform.client.history

interface HistoryClient : AutoCloseable {
    fun ready(): Boolean
}
