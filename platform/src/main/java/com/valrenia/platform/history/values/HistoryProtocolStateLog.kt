/*
 * Holds one protocol state by protocol id and version, with its command id and an optional
 * sequenced command log.
 */
package com.valrenia.platform.history.values

import java.util.UUID

data class HistoryProtocolStateLog(
    val protocolId: UUID,
    val protocolVersion: Long,
    val protoId: String,
    val commandId: UUID,
    val command: HistorySequenced<HistoryCommandLog>?,
    val data: String,
)
