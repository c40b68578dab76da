/*
 * Pairs a protocol state with its metadata, which may be null.
 */
package com.valrenia.platform.engine.values

data class ClientProtocolStateWithMetadata(
    val state: ClientProtocolState,
    val metadata: ClientProtocolMetadata?,
)
