/*
 * Serves task reads by passing each call, with its transaction, straight to a MemoryTasks store.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.Task
import com.valrenia.platform.storage.KernelTasks
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryTasks
import java.util.UUID
import java.util.stream.Stream

class MemoryKernelTasks(
    private val tasks: MemoryTasks,
) : KernelTasks {
    override fun hasTask(
        tx: Transaction,
        taskId: UUID,
    ): Boolean = tasks.exists(tx, taskId)

    /**
     * The lookup is by sequence, not by task id, and a null result comes straight from the store.
     */
    override fun getTask(
        tx: Transaction,
        sequence: Long,
    ): Task? = tasks.selectBySequence(tx, sequence)

    override fun getTasks(tx: Transaction): Stream<Sequenced<Task>> = tasks.values(tx)
}
