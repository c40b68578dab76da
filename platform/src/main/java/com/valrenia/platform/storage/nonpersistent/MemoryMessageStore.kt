/*
 * Queues outgoing messages in memory under increasing ids, announces each on the messages channel
 * once its transaction commits, and hands them out in batches until they are acknowledged and
 * removed.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.MessageHandling
import com.valrenia.platform.storage.Transaction
import java.util.concurrent.atomic.AtomicLong
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

class MemoryMessageStore : MessageHandling {

    private val sequence = AtomicLong(0)
    private val contents = KVStore<Long, Message>()
    private val emitter =
        Sinks.many().multicast().directAllOrNothing<ListenerMessage>()

    fun messages(): Flux<ListenerMessage> =
        ListenerMessage.filterByChannel(emitter.asFlux(), MessageChannel.MESSAGES)

    fun insert(tx: Transaction, message: Message) {
        tx as MemoryTransaction
        val id = sequence.incrementAndGet()
        tx.asMap(contents)[id] = message
        tx.onCommit {
            emitter.emitNext(
                ListenerMessage.Item(id, MessageChannel.MESSAGES),
                Sinks.EmitFailureHandler.FAIL_FAST,
            )
        }
    }

    override fun messageSentAck(tx: Transaction, messageId: Long) {
        tx as MemoryTransaction
        // An id that is absent, such as one already acknowledged, leaves the store unchanged.
        tx.asMap(contents).remove(messageId)
    }

    override fun messageNextBatch(tx: Transaction): List<Sequenced<Message>> {
        tx as MemoryTransaction
        // Returns the ten lowest ids without removing them, so repeated calls return the same
        // batch until messages are acknowledged; with ids 3 to 15 present it returns 3 to 12.
        return tx.asMap(contents)
            .entries
            .sortedBy { it.key }
            .take(10)
            .map { Sequenced(it.key, it.value) }
    }
}
