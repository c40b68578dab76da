package com.valrenia.platform.storage.nonpersistent

import com.valrenia.dpl.lang.SequencedEvent
import com.valrenia.platform.storage.EventStore
import com.valrenia.platform.storage.OffsetFrom
import com.valrenia.platform.storage.OffsetParam
import com.valrenia.platform.storage.OffsetTimestamp
import com.valrenia.platform.storage.OffsetValueFirst
import com.valrenia.platform.storage.OffsetValueLast
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlin.streams.toList
import reactor.core.publisher.Flux
import reactor.core.publisher.ReplayProcessor
import reactor.kotlin.core.publisher.toFlux

class MemoryEventStoreImpl<E>(
    private val store: MemoryEventStoreContainer<E> = MemoryEventStoreContainerImpl()
) : EventStore<E> {
    private val currentOffset = AtomicLong(0)
    private val sequence = AtomicLong(0)
    private val emitter = ReplayProcessor.create<SequencedEvent<E>>()

    /**
     * Sets currentOffset and returns it; a subscription delivers only events with a sequence above
     * the offset it was given. Sequences start at 1
     * with no gaps, so 0 means all events and store.size() means none stored so far. OffsetFrom
     * keeps the matched sequence, so delivery starts after it; an unmatched timestamp or sequence
     * falls back to the start.
     */
    private fun rewindOffset(offsetParam: OffsetParam = OffsetValueFirst): Long {
        val offset = when (offsetParam) {
            is OffsetValueFirst -> 0L
            is OffsetValueLast -> store.size()
            // step back one so the matched event still passes the sequence filter
            is OffsetTimestamp -> events()
                .map { it.meta }
                .find { it.timestamp >= offsetParam.timestamp }
                ?.let { it.sequence - 1L }
                ?: rewindOffset()
            is OffsetFrom -> events()
                .map { it.meta }
                .find { it.sequence == offsetParam.from }?.sequence
                ?: rewindOffset()
        }
        currentOffset.set(offset)
        return offset
    }

    private fun events(): Sequence<MessageEnvelope<E>> =
        store.values().use {
            // Write order can differ from sequence order when appends race, so sort here.
            it.toList().sortedBy { m -> m.meta.sequence }.asSequence()
        }

    private fun sequencedEvents(): Sequence<SequencedEvent<E>> =
        events().map { m -> SequencedEvent(m.meta.sequence, m.key, m.data) }

    override fun events(groupName: String, offsetParam: OffsetParam): Flux<SequencedEvent<E>> {
        val offset = rewindOffset(offsetParam)
        // Stored events are followed by the replaying emitter, which replays every event, so both
        // are filtered on this subscription's own offset; distinct drops events that come from
        // both sources.
        return sequencedEvents().toFlux()
            .concatWith(emitter)
            .filter { it.sequence > offset }
            .distinct()
            .publish()
            .autoConnect()
            .doOnNext {
                // One counter shared by every subscription of this store.
                currentOffset.incrementAndGet()
            }
    }

    override fun append(key: String, event: E) {
        // The first event gets sequence 1.
        val seq = sequence.incrementAndGet()
        val instant = Instant.now()
        val message = MessageEnvelope(MetaData(seq, instant), key, event)
        store.write(seq, message)
        emitter.onNext(SequencedEvent(seq, key, event))
    }

    override fun close() {
    }
}
