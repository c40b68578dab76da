/*
 * Snapshot of one protocol instance: its id, creation time, prototype id, parties, observers,
 * current state, version and field values.
 */
package com.valrenia.platform.engine.values

import java.time.Instant
import java.util.UUID

/**
 * currentState may be null, and signatures falls back to an empty map when omitted.
 */
data class ClientProtocolState(
    val id: UUID,
    val created: Instant,
    val prototypeId: String,
    val parties: Map<String, ClientPartyValue>,
    val observers: Map<String, ClientPartyValue>,
    val currentState: String?,
    val version: Long,
    val fields: Map<String, ClientValue>,
    val signatures: Map<String, Boolean> = emptyMap(),
)
