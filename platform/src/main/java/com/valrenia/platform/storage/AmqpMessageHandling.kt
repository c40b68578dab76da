package com.valrenia.platform.storage

import com.valrenia.amqp.AmqpMessage
import com.valrenia.npl.lang.NotificationId

/**
 * Messages are read in batches of at most batchSize and removed one at a time by id, always
 * through the caller's Transaction.
 */
interface AmqpMessageHandling {
    /**
     * Get the next batch of AMQP messages.
     *
     * @param tx The transaction to use
     * @param batchSize The maximum number of messages to get
     */
    fun getNextAmqpMessageBatch(
        tx: Transaction,
        batchSize: Int,
    ): List<AmqpMessage>

    /**
     * Delete the AMQP message with the given id.
     *
     * @param tx The transaction to use
     * @param id The id of the AMQP message to delete
     */
    fun deleteAmqpMessage(
        tx: Transaction,
        id: NotificationId,
    )
}
