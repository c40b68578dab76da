/*
 * Gives a read-side view over a kernel storage, exposing its state store and three event stores as
 * the very same objects rather than copies.
 */
package com.valrenia.platform.storage.nonpersistent.raw

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.platform.storage.EventStore
import com.valrenia.platform.storage.KernelStorage
import com.valrenia.platform.storage.SSEStorage
import com.valrenia.platform.storage.StoreReader

public class RawSSEStorage(kernelStorage: KernelStorage) : SSEStorage {
    /**
     * Because this is typed as a reader only, this view cannot write state, but changes made
     * through the kernel storage show up here.
     */
    override val stateStore: StoreReader<String, ProtocolState> = kernelStorage.stateStore
    override val kernelEventStore: EventStore<KernelEvent> = kernelStorage.kernelEventStore
    override val protoEventStore: EventStore<PrototypeTransactionEvent> = kernelStorage.protoEventStore
    override val eventStore: EventStore<Event> = kernelStorage.eventStore
}
