/*
 * Pairs one stored item of type E with its key and metadata.
 */
package com.valrenia.platform.storage.nonpersistent

public data class MessageEnvelope<E>(
    val meta: MetaData,
    val key: String,
    val data: E,
)
