/*
 * Appends key and envelope pairs to a synchronized list in write order; values copies the
 * envelopes under the list lock before streaming.
 */
package com.valrenia.platform.storage.nonpersistent

import java.util.Collections
import java.util.stream.Stream

class MemoryEventStoreContainerImpl<E> : MemoryEventStoreContainer<E> {
    private val events: MutableList<Pair<Long, MessageEnvelope<E>>> = Collections.synchronizedList(mutableListOf())

    override fun write(key: Long, e: MessageEnvelope<E>) {
        // Duplicate keys are kept as separate entries.
        events.add(Pair(key, e))
    }

    override fun values(): Stream<MessageEnvelope<E>> {
        // A synchronized list must be iterated under its own lock.
        return synchronized(events) { events.map { p -> p.second } }.stream()
    }

    override fun size(): Long {
        return events.size.toLong()
    }
}
