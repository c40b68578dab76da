package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.amqp.AmqpMessage
import com.valrenia.npl.lang.NotificationId
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction

class MemoryAmqpMessages {
    /**
     * Keyed by notification id; the map keeps insertion order, so batches come oldest first.
     */
    private val contents = KVStore<NotificationId, AmqpMessage>()

    fun insert(tx: Transaction, message: AmqpMessage) {
        tx as MemoryTransaction
        tx.asMap(contents)[message.id] = message
    }

    fun nextBatch(tx: Transaction, batchSize: Int): List<AmqpMessage> {
        tx as MemoryTransaction
        // Messages stay until deleted, so an undeleted message comes back in the next batch.
        return tx.asMap(contents).values.take(batchSize)
    }

    fun delete(tx: Transaction, id: NotificationId) {
        tx as MemoryTransaction
        tx.asMap(contents).remove(id)
    }

    fun truncate(tx: Transaction) = (tx as MemoryTransaction).asMap(contents).clear()
}
