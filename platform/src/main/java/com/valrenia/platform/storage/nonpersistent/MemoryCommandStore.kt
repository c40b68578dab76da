/*
 * Keeps commands in memory, each tagged with a sequence number from a shared counter, and reads
 * them through the view a MemoryTransaction gives of the store. Each insert queues a notification
 * on the transaction's commit hook, which subscribers to commands() receive as the sequence number
 * on the commands channel. Queries filter by agent user and creation time, or by sequence, and
 * return results ordered by sequence where sequence matters.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.Transaction
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream
import java.util.stream.StreamSupport
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

class MemoryCommandStore {

    private val commands = KVStore<CommandId, Pair<Long, Command>>()
    private val idx = AtomicLong(0)
    private val emitter =
        Sinks.many().multicast().directAllOrNothing<ListenerMessage>()

    fun commands(): Flux<ListenerMessage> =
        ListenerMessage.filterByChannel(emitter.asFlux(), MessageChannel.COMMANDS)

    fun insert(tx: Transaction, value: Command): Boolean {
        tx as MemoryTransaction
        // Numbers start at 1, and the counter advances before the write whatever later happens to
        // tx.
        val nextId = idx.incrementAndGet()
        tx.asMap(commands)[value.id] = nextId to value
        // Emitting is deferred to onCommit; FAIL_FAST gives up on a failed emit without retrying.
        tx.onCommit {
            emitter.emitNext(
                ListenerMessage.Item(nextId, MessageChannel.COMMANDS),
                Sinks.EmitFailureHandler.FAIL_FAST,
            )
        }
        return true
    }

    fun selectById(tx: Transaction, commandId: CommandId): Command? {
        tx as MemoryTransaction
        return tx.asMap(commands)[commandId]?.second
    }

    fun selectBy(
        tx: Transaction,
        userId: String?,
        fromIncluding: Instant?,
        untilIncluding: Instant?,
    ): Stream<Command> {
        tx as MemoryTransaction
        // Null criteria are skipped and both time bounds are inclusive; results follow the map's
        // iteration order, not the sequence.
        return tx.asMap(commands).values.map { it.second }
            .filter { command ->
                (userId == null || command.agents.any { it.userId == userId }) &&
                    (fromIncluding == null || command.created >= fromIncluding) &&
                    (untilIncluding == null || command.created <= untilIncluding)
            }
            .stream()
    }

    fun selectBySequences(tx: Transaction, sequences: List<Long>): List<Sequenced<Command>> {
        tx as MemoryTransaction
        return tx.asMap(commands).values
            .sortedBy { it.first }
            .filter { it.first in sequences }
            .map { Sequenced(it.first, it.second) }
    }

    fun selectFromSequence(tx: Transaction, sequence: Long): Stream<Sequenced<Command>> {
        tx as MemoryTransaction
        return tx.asMap(commands).entries
            .sortedBy { it.value.first }
            .filter { it.value.first >= sequence }
            .map { Sequenced(it.value.first, it.value.second) }
            .let { StreamSupport.stream(it.spliterator(), false) }
    }
}
