/*
 * Contract for pulling AMQP notifications as a stream, given a timeout.
 */
package com.valrenia.platform.client.amqp

import com.valrenia.platform.api.models.ApiNotification
import java.time.Duration
import java.util.stream.Stream

interface AmqpClient {
    fun receiveMessages(timeout: Duration = Duration.ofSeconds(-1)): Stream<ApiNotification>
}
