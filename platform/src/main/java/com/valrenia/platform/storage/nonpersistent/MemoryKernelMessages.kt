/*
 * Exposes the in-memory message store to the kernel. Inserts and acknowledgements take a
 * transaction, batches are read with messageNextBatch, and listeners subscribe to the Flux from
 * messages().
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.KernelMessages
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryMessages

import reactor.core.publisher.Flux

class MemoryKernelMessages(
    private val messages: MemoryMessages,
) : KernelMessages {
    /**
     * messages() and insert are not KernelMessages overrides, so callers need this concrete type
     * to reach them.
     */
    fun messages(): Flux<ListenerMessage> = messages.messages()

    fun insert(
        tx: Transaction,
        message: Message,
    ) = messages.insert(tx, message)

    override fun messageSentAck(
        tx: Transaction,
        messageId: Long,
    ) = messages.messageSentAck(tx, messageId)

    override fun messageNextBatch(tx: Transaction): List<Sequenced<Message>> = messages.messageNextBatch(tx)
}
