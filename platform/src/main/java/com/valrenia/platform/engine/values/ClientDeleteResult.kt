/*
 * Counts of deleted commands, protocol states and notifications, each kept as a separate Int.
 */
package com.valrenia.platform.engine.values

public data class ClientDeleteResult(
    val deletedCommands: Int,
    val deletedProtocolStates: Int,
    val deletedNotifications: Int,
)
