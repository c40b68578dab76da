/*
 * Maps a notification to its API representation, then serializes that to a JSON string through
 * Marshal.
 */
package com.valrenia.platform.json.mapper

import com.valrenia.npl.lang.Notification
import com.valrenia.platform.engine.api.values.ApiValueProducer

val AmqpMessageSerializer: (Notification) -> String = { notification ->
    Marshal.asString(ApiValueProducer.toApiNotification(notification))
}
