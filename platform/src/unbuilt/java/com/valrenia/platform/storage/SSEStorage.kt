/*
 * Groups a read-only protocol state store with three event stores, one each for kernel events,
 * prototype transaction events and general events.
 */
package com.valrenia.platform.storage

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.PrototypeTransactionEvent

interface SSEStorage {
    val stateStore: StoreReader<String, ProtocolState>
    val kernelEventStore: EventStore<KernelEvent>
    val protoEventStore: EventStore<PrototypeTransactionEvent>
    val eventStore: EventStore<Event>
}
