/*
 * Versioned, timestamped snapshot of protocol state that holds both the related command's id and
 * the full command object, plus free-form JSON data.
 */
package com.valrenia.platform.client.history.values

import com.fasterxml.jackson.databind.JsonNode
import java.time.ZonedDateTime
import java.util.UUID

data class ClientHistoryProtocolState(
    val id: UUID,
    val version: Long,
    val protoId: String,
    val modified: ZonedDateTime,
    val created: ZonedDateTime,
    val commandId: UUID,
    val command: ClientHistoryCommand,
    val data: JsonNode,
) : ClientHistory()
