/*
 * Holds optional filters on protocol states and on creation and modification time bounds, and
 * every field defaults to null.
 */
package com.valrenia.platform.storage

import java.time.Instant

data class ProtocolMetadataFilter(
    val states: Set<String>? = null,
    val modifiedAfter: Instant? = null,
    val modifiedBefore: Instant? = null,
    val createdAfter: Instant? = null,
    val createdBefore: Instant? = null,
)
