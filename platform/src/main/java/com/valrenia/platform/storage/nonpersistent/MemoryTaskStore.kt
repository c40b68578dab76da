/*
 * Keeps tasks in a transaction-scoped in-memory map keyed by task id, pairing each task with a
 * number drawn from a shared counter. Writes and deletes register a callback that publishes that
 * number on the task-state-changes channel when the transaction commits. Subscribers get only the
 * number, so they look the task up with selectBySequence.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.Task
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.Transaction
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream
import java.util.stream.StreamSupport
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

class MemoryTaskStore {
    private val emitter = Sinks.many().multicast().directAllOrNothing<ListenerMessage>()
    private val idx = AtomicLong(0)
    private val store = KVStore<UUID, Pair<Long, Task>>()

    fun taskStateChanges(): Flux<ListenerMessage> =
        ListenerMessage.filterByChannel(emitter.asFlux(), MessageChannel.TASK_STATE_CHANGES)

    fun exists(
        tx: Transaction,
        key: UUID,
    ): Boolean = (tx as MemoryTransaction).asMap(store).contains(key)

    fun values(tx: Transaction): Stream<Sequenced<Task>> =
        StreamSupport
            .stream((tx as MemoryTransaction).asMap(store).values.spliterator(), false)
            .map { row ->
                Sequenced(row.first, row.second)
            }

    fun get(
        tx: Transaction,
        key: UUID,
    ): Task? = (tx as MemoryTransaction).asMap(store)[key]?.second

    fun size(tx: Transaction): Long = (tx as MemoryTransaction).asMap(store).size.toLong()

    // Removes and re-inserts the task so that listeners receive fresh change events for it.
    fun reEmit(
        tx: Transaction,
        task: Task,
    ) {
        delete(tx, task.id)
        upsert(tx, task)
    }

    fun upsert(
        tx: Transaction,
        task: Task,
    ): Boolean {
        // The counter advances even when the write is discarded, so stored numbers can skip
        // values.
        val seq = idx.incrementAndGet()
        val oldVal = (tx as MemoryTransaction).asMap(store).put(task.id, Pair(seq, task))
        // A re-upsert of an equal task is not announced and keeps its stored sequence number.
        val emit = oldVal == null || oldVal.second != task
        if (emit) {
            // Deferred to commit, so listeners hear only of changes in a committed transaction.
            tx.onCommit {
                emitTask(seq)
            }
        } else {
            // Puts back the old pair, so the stored number stays the same. For example, the row
            // stays at 4 even though seq became 9.
            tx.asMap(store)[task.id] = oldVal!!
        }
        return emit
    }

    private fun emitTask(sequenceNumber: Long) {
        emitter.emitNext(
            ListenerMessage.Item(sequenceNumber, MessageChannel.TASK_STATE_CHANGES),
            racingEmissionRetry(),
        )
    }

    fun delete(
        tx: Transaction,
        key: UUID,
    ): Boolean =
        (tx as MemoryTransaction).asMap(store).remove(key)?.let { element ->
            tx.onCommit {
                // Publishes the removed row's number, so a later selectBySequence for it finds no
                // task.
                emitTask(element.first)
            }
        } != null

    /**
     * Scans every row, so the cost grows with the store size; returns null if no row has that
     * number.
     */
    fun selectBySequence(
        tx: Transaction,
        sequence: Long,
    ): Task? =
        (tx as MemoryTransaction)
            .asMap(store)
            .values
            .firstOrNull { element ->
                element.first == sequence
            }?.second
}
