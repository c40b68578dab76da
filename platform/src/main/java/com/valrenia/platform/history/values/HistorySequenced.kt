/*
 * Wraps a value with a sequence number plus an original sequence and creation instant.
 */
package com.valrenia.platform.history.values

import java.time.Instant

data class HistorySequenced<T>(
    val sequence: Long,
    val originalSequence: Long,
    val originalCreated: Instant,
    val value: T,
)
