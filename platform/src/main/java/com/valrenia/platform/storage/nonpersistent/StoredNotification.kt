/*
 * Holds a notification together with its protocol version and command id.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Notification

data class StoredNotification(
    val notification: Notification,
    val protocolVersion: Long,
    val commandId: CommandId,
)
