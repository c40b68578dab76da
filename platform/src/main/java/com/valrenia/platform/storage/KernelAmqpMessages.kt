/*
 * Reads AMQP messages in batches of a given size and deletes single ones by notification id.
 */
package com.valrenia.platform.storage

import com.valrenia.amqp.AmqpMessage
import com.valrenia.npl.lang.NotificationId

interface KernelAmqpMessages {
    fun getNextAmqpMessageBatch(tx: Transaction, batchSize: Int): List<AmqpMessage>
    fun deleteAmqpMessage(tx: Transaction, id: NotificationId)
}
