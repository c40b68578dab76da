/*
 * Buffers events from an event store subscription in memory and hands them out in batches. The
 * subscription callback appends to a locked list, and each nextChunk call drains that list.
 */
package com.valrenia.platform.storage.nonpersistent.raw

import com.valrenia.dpl.lang.Event
import com.valrenia.platform.storage.EventStoreReader
import com.valrenia.platform.storage.persistent.processor.EventReader
import java.util.UUID
import reactor.core.Disposable

public class InMemoryEventReader(
    eventStore: EventStoreReader<Event>,
) : EventReader {
    /**
     * Stores key, sequence and event for each delivery, in arrival order, and is guarded by its
     * own monitor.
     */
    private val pending = mutableListOf<Triple<String, Long, Event>>()

    // Disposed at close, so no event reaches pending after it.
    private val subscription: Disposable

    init {
        val id = UUID.randomUUID().toString()
        subscription = eventStore.events(id).subscribe {
            synchronized(pending) { pending.add(Triple(it.key, it.sequence, it.event)) }
        }
    }

    override fun nextChunk(): List<Triple<String, Long, Event>> {
        synchronized(pending) {
            // Copying and clearing under one lock means each event is returned by exactly one
            // call. If three events arrive between calls, the next call returns those three and
            // the call after that returns an empty list.
            val messages = pending.toMutableList()
            pending.clear()
            return messages
        }
    }

    override fun close() = subscription.dispose()
}
