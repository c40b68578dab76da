/*
 * Holds the sequence number and timestamp kept with each stored item's envelope.
 */
package com.valrenia.platform.storage.nonpersistent

import java.time.Instant

public data class MetaData(
    val sequence: Long,
    val timestamp: Instant,
)
