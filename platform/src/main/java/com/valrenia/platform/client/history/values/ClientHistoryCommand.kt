/*
 * Immutable record of one command in a client's history, carrying its kind, creation time, agents
 * and free-form JSON payload.
 */
package com.valrenia.platform.client.history.values

import com.fasterxml.jackson.databind.JsonNode
import java.time.ZonedDateTime
import java.util.UUID

data class ClientHistoryCommand(
    val id: UUID,
    val created: ZonedDateTime,
    val commandType: ClientHistoryCommandType,
    val agents: List<ClientHistoryAgent>,
    val data: JsonNode,
) : ClientHistory()
