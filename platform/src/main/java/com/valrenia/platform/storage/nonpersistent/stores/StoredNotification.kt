/*
 * Bundles a notification with a protocol version and a command id for storage.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Notification

data class StoredNotification(
    val notification: Notification,
    val protocolVersion: Long,
    val commandId: CommandId,
)
