package com.valrenia.platform.storage

import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.Task
import java.util.UUID
import java.util.stream.Stream

/**
 * Existence is checked by UUID taskId, while a single task is fetched by its Long sequence.
 */
interface KernelTasks {
    /**
     * Returns true if there is a task for the given task id; false - otherwise.
     */
    fun hasTask(
        tx: Transaction,
        taskId: UUID,
    ): Boolean

    /**
     * Gets the task at a sequence, or null if it's missing.
     */
    fun getTask(
        tx: Transaction,
        sequence: Long,
    ): Task?

    /**
     * Gets all tasks
     */
    fun getTasks(tx: Transaction): Stream<Sequenced<Task>>
}
