package com.valrenia.platform.storage

import com.valrenia.dpl.lang.SequencedEvent
import reactor.core.publisher.Flux

/**
 * Because of the OffsetValueFirst default, callers that omit an offset replay all available
 * events.
 */
interface EventStoreReader<E> {
    /**
     * Returns the events in the store for [groupName], starting from [offsetParam].
     */
    fun events(
        groupName: String,
        offsetParam: OffsetParam = OffsetValueFirst,
    ): Flux<SequencedEvent<E>>
}
