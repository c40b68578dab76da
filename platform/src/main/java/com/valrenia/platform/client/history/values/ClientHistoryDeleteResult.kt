/*
 * Immutable tally of how many commands, states and notifications one deletion removed.
 */
package com.valrenia.platform.client.history.values

data class ClientHistoryDeleteResult(
    val deletedCommands: Int,
    val deletedStates: Int,
    val deletedNotifications: Int,
)
