/*
 * Immutable value that pairs an agent id with a party and is listed on each command.
 */
package com.valrenia.platform.client.history.values

data class ClientHistoryAgent(
    val id: String,
    val party: String,
)
