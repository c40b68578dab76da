/*
 * Declares storage for message envelopes: written under long keys, streamed, counted.
 */
package com.valrenia.platform.storage.nonpersistent

import java.util.stream.Stream

interface MemoryEventStoreContainer<E> {
    fun values(): Stream<MessageEnvelope<E>>

    fun write(key: Long, e: MessageEnvelope<E>)

    fun size(): Long
}
