/*
 * Pairs a user id with a caller string for one agent entry.
 */
package com.valrenia.platform.history.values

data class HistoryAgentLog(
    val userId: String,
    val caller: String,
)
