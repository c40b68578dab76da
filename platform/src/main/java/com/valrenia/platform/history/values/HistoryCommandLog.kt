/*
 * Records a command by its UUID, its data string and its agent entries.
 */
package com.valrenia.platform.history.values

import java.util.UUID

data class HistoryCommandLog(
    val commandId: UUID,
    val data: String,
    val agents: List<HistoryAgentLog>,
)
