/*
 * Holds one protocol state snapshot at a version: its parties, observers, named field values, a
 * nullable current state, and signatures, which default to empty.
 */
package com.valrenia.platform.engine.values

import java.time.Instant
import java.util.UUID

data class ClientHistoricalProtocolState(
    val id: UUID,
    val created: Instant,
    val prototypeId: String,
    val parties: Map<String, ClientPartyValue>,
    val observers: Map<String, ClientPartyValue>,
    val currentState: String?,
    val version: Long,
    val commandId: UUID,
    val fields: Map<String, ClientValue>,
    val signatures: Map<String, Boolean> = emptyMap(),
)
