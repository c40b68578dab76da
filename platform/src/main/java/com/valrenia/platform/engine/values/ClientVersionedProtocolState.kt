/*
 * Immutable value pairing a protocol UUID with a Long version.
 */
package com.valrenia.platform.engine.values

import java.util.UUID

/**
 * Equality and hashing compare both fields together.
 */
data class ClientVersionedProtocolState(
    val protocolId: UUID,
    val version: Long,
)
