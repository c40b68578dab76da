package com.valrenia.platform.storage.nonpersistent

import com.valrenia.amqp.AmqpMessage
import com.valrenia.npl.lang.NotificationId
import com.valrenia.platform.storage.KernelAmqpMessages
import com.valrenia.platform.storage.Transaction

/**
 * Every method throws UnsupportedOperationException, so this kernel serves no AMQP message batches
 * or deletions.
 */
class MemoryKernelAmqpMessages : KernelAmqpMessages {
    override fun getNextAmqpMessageBatch(tx: Transaction, batchSize: Int): List<AmqpMessage> {
        throw UnsupportedOperationException()
    }

    override fun deleteAmqpMessage(tx: Transaction, id: NotificationId) {
        throw UnsupportedOperationException()
    }
}
