/*
 * Passes each AMQP batch read and each delete straight to the message store, within the caller's
 * transaction.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.amqp.AmqpMessage
import com.valrenia.npl.lang.NotificationId
import com.valrenia.platform.storage.KernelAmqpMessages
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryAmqpMessages

/**
 * Serves the AMQP outbox that MemoryWriteKernel fills on commit.
 */
class MemoryKernelAmqpMessages(private val amqpMessages: MemoryAmqpMessages) : KernelAmqpMessages {
    /**
     * The store's nextBatch decides which messages are returned and how batchSize limits them;
     * nothing is filtered here.
     */
    override fun getNextAmqpMessageBatch(tx: Transaction, batchSize: Int): List<AmqpMessage> {
        return amqpMessages.nextBatch(tx, batchSize)
    }

    override fun deleteAmqpMessage(tx: Transaction, id: NotificationId) {
        amqpMessages.delete(tx, id)
    }
}
