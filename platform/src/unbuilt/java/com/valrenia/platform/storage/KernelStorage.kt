/*
 * Bundles String-keyed readers for protocol states, protos and tasks with event stores for kernel,
 * prototype-transaction and general events.
 */
package com.valrenia.platform.storage

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.dpl.lang.Task
import com.valrenia.dpl.lang.Type

interface KernelStorage {
    val stateStore: StoreReader<String, ProtocolState>
    val protoStore: StoreReader<String, Proto<Type>>
    val taskStore: StoreReader<String, Task>

    val kernelEventStore: EventStore<KernelEvent>
    val protoEventStore: EventStore<PrototypeTransactionEvent>
    val eventStore: EventStore<Event>

    /**
     * Hands the action writers for the state, task and proto stores, and returns whatever the
     * action returns.
     */
    fun <R> inTransaction(action: (StateStoreWriter, TaskStoreWriter, ProtoTypeStoreWriter) -> R): R
}
