/*
 * Keeps pending messages in memory, per transaction: insert gives each message an id from the
 * counter and stores it in the transaction's view, then announces that id on the MESSAGES channel
 * only after commit. A consumer reads the oldest entries with messageNextBatch and removes each
 * one it has sent with messageSentAck.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import com.valrenia.platform.storage.nonpersistent.racingEmissionRetry
import java.util.concurrent.atomic.AtomicLong
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

class MemoryMessages {
    /**
     * Each id goes to every current subscriber or to none, and nothing is buffered, so a
     * subscriber that attaches later misses ids emitted earlier.
     */
    private val emitter: Sinks.Many<ListenerMessage> = Sinks.many().multicast().directAllOrNothing()
    /**
     * Ids start at 1 and are not reused after an ack.
     */
    private val sequence: AtomicLong = AtomicLong(0)
    private val contents = KVStore<Long, Message>()

    fun messages(): Flux<ListenerMessage> {
        return ListenerMessage.filterByChannel(emitter.asFlux(), MessageChannel.MESSAGES)
    }

    fun insert(tx: Transaction, message: Message) {
        tx as MemoryTransaction
        // Taken before commit and never handed back, so a transaction that does not commit leaves
        // a gap in ids.
        val id = sequence.incrementAndGet()
        tx.asMap(contents)[id] = message
        tx.onCommit {
            emitter.emitNext(
                ListenerMessage.Item(id, MessageChannel.MESSAGES),
                racingEmissionRetry(),
            )
        }
    }

    fun messageSentAck(tx: Transaction, messageId: Long) {
        tx as MemoryTransaction
        // Acking an absent id changes nothing.
        tx.asMap(contents).remove(messageId)
    }

    fun messageNextBatch(tx: Transaction): List<Sequenced<Message>> {
        tx as MemoryTransaction
        // At most 10 messages, oldest first. Unacked messages come back in the next batch.
        return tx.asMap(contents).entries.sortedBy { it.key }.take(10).map { Sequenced(it.key, it.value) }
    }

    /**
     * Clears the messages but not the counter, so ids keep rising after a truncate.
     */
    fun truncate(tx: Transaction) = (tx as MemoryTransaction).asMap(contents).clear()
}
