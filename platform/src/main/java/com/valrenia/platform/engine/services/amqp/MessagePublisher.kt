/*
 * Sends one message string under a UUID and can be closed.
 */
package com.valrenia.platform.engine.services.amqp

import java.util.UUID

interface MessagePublisher : AutoCloseable {
    fun publish(
        messageId: UUID,
        message: String,
    )
}
