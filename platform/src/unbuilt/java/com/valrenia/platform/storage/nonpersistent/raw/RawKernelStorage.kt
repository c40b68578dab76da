/*
 * Keeps every kernel store in memory, and each instance creates its own state, prototype, task and
 * three event stores. inTransaction hands these same state, task and prototype store objects to
 * the caller as writers.
 */
package com.valrenia.platform.storage.nonpersistent.raw

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.platform.storage.KernelStorage
import com.valrenia.platform.storage.ProtoTypeStoreWriter
import com.valrenia.platform.storage.StateStoreWriter
import com.valrenia.platform.storage.TaskStoreWriter
import com.valrenia.platform.storage.nonpersistent.MemoryEventStoreImpl
import com.valrenia.platform.storage.nonpersistent.MemoryProtoTypeStoreImpl
import com.valrenia.platform.storage.nonpersistent.MemoryStateStoreImpl
import com.valrenia.platform.storage.nonpersistent.MemoryTaskStoreImpl

public class RawKernelStorage : KernelStorage {
    override val stateStore: MemoryStateStoreImpl = MemoryStateStoreImpl()
    override val protoStore: MemoryProtoTypeStoreImpl = MemoryProtoTypeStoreImpl()
    override val taskStore: MemoryTaskStoreImpl = MemoryTaskStoreImpl()
    override val kernelEventStore: MemoryEventStoreImpl<KernelEvent> = MemoryEventStoreImpl()
    override val protoEventStore: MemoryEventStoreImpl<PrototypeTransactionEvent> = MemoryEventStoreImpl()
    override val eventStore: MemoryEventStoreImpl<Event> = MemoryEventStoreImpl()

    /**
     * There is no commit or rollback here, so writes go straight into the live stores, and
     * anything written before an exception in action stays in place.
     */
    override fun <R> inTransaction(action: (StateStoreWriter, TaskStoreWriter, ProtoTypeStoreWriter) -> R): R {
        return action(stateStore, taskStore, protoStore)
    }
}
