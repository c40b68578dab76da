/*
 * Holds tasks in a transactional in-memory map keyed by task id, and pairs each entry with a
 * sequence number. That number comes from the class's own counter, not from the shared sequence in
 * MemoryStores. Upsert and delete register a commit callback that emits the entry's sequence on
 * the task-state-changes channel. A listener turns that sequence back into a task through
 * selectBySequence. Every method casts its Transaction to MemoryTransaction and works on that
 * transaction's view of the map.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.Task
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.ListenerMessage.Companion.filterByChannel
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import com.valrenia.platform.storage.nonpersistent.racingEmissionRetry
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream
import java.util.stream.StreamSupport
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

class MemoryTasks {
    // Reactive emitter for task state changes
    private val emitter = Sinks.many().multicast().directAllOrNothing<ListenerMessage>()

    fun taskStateChanges(): Flux<ListenerMessage> =
        emitter.asFlux().filterByChannel(MessageChannel.TASK_STATE_CHANGES)

    // Internal monotonic counter for store and sequence id
    private val idx = AtomicLong(0L)
    private val store = KVStore<UUID, Pair<Long, Task>>()

    fun exists(
        tx: Transaction,
        key: UUID,
    ): Boolean = (tx as MemoryTransaction).asMap(store).containsKey(key)

    fun values(tx: Transaction): Stream<Sequenced<Task>> =
        StreamSupport.stream((tx as MemoryTransaction).asMap(store).values.spliterator(), false)
            .map { (sequence, task) -> Sequenced(sequence, task) }

    fun get(
        tx: Transaction,
        key: UUID,
    ): Task? =
        (tx as MemoryTransaction).asMap(store)[key]?.second

    fun size(tx: Transaction): Long = (tx as MemoryTransaction).asMap(store).size.toLong()

    /**
     * Deleting first leaves upsert with no previous entry, so the task always gets a fresh
     * sequence and is emitted even when unchanged. On commit two events go out: the old sequence,
     * which then resolves to nothing, and the new one.
     */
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
        val mtx = tx as MemoryTransaction
        // The counter advances on every call, so an unchanged task leaves a gap: if its entry
        // holds sequence 5 and idx moves to 6, the entry stays at 5 and 6 is never stored.
        val id = idx.incrementAndGet()
        val previous = mtx.asMap(store).put(task.id, id to task)

        var event = false
        // Unchanged tasks emit nothing and keep their previous sequence, so the event that
        // announced them still resolves through selectBySequence.
        if (previous == null || previous.second != task) {
            event = true
            // Emit reactive event on commit
            mtx.onCommit {
                emitTask(id)
            }
        } else {
            mtx.asMap(store)[task.id] = previous
        }
        return event
    }

    private fun emitTask(sequenceNumber: Long) {
        // An emission racing another commit's is retried for up to a second.
        emitter.emitNext(
            ListenerMessage.Item(sequenceNumber, MessageChannel.TASK_STATE_CHANGES),
            racingEmissionRetry(),
        )
    }

    fun delete(
        tx: Transaction,
        key: UUID,
    ): Boolean {
        val mtx = tx as MemoryTransaction
        val removed = mtx.asMap(store).remove(key)
        if (removed != null) {
            val sequence = removed.first
            mtx.onCommit {
                emitTask(sequence)
            }
        }
        return removed != null
    }

    fun selectBySequence(
        tx: Transaction,
        sequence: Long,
    ): Task? {
        val mtx = tx as MemoryTransaction
        val map = mtx.asMap(store)
        // Scans every entry and returns null for a sequence that was replaced or deleted.
        return map.values.firstOrNull { it.first == sequence }?.second
    }

    /**
     * Clearing emits no events.
     */
    fun truncate(tx: Transaction) = (tx as MemoryTransaction).asMap(store).clear()
}
