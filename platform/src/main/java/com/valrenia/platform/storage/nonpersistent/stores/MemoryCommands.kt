/*
 * Stores commands in memory under their ids, each with a sequence number from a shared counter,
 * and tells commands-channel listeners about each insert once it commits. Every method works
 * through the transaction's view of the KVStore, so callers must pass a MemoryTransaction.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import com.valrenia.platform.storage.nonpersistent.racingEmissionRetry
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

/**
 * The first insert gets the counter's current value plus one, so the default counter starts
 * numbering at 1.
 */
class MemoryCommands(sequence: AtomicLong = AtomicLong(0)) {
    /**
     * Each emission reaches every current subscriber or none of them.
     */
    private val emitter: Sinks.Many<ListenerMessage> = Sinks.many().multicast().directAllOrNothing()
    private val idx: AtomicLong = sequence
    /**
     * A repeated command id replaces the earlier entry and its sequence.
     */
    private val commands = KVStore<CommandId, Pair<Long, Command>>()

    fun commands(): Flux<ListenerMessage> {
        return ListenerMessage.filterByChannel(emitter.asFlux(), MessageChannel.COMMANDS)
    }

    fun insert(tx: Transaction, value: Command): Boolean {
        tx as MemoryTransaction
        // The number is taken before commit, so a rolled-back insert leaves a gap in the sequence.
        val nextId = idx.incrementAndGet()
        tx.asMap(commands)[value.id] = nextId to value
        // An emission racing another commit's is retried for up to a second.
        tx.onCommit {
            // Listeners get only the sequence number and channel, not the command itself.
            emitter.emitNext(
                ListenerMessage.Item(nextId, MessageChannel.COMMANDS),
                racingEmissionRetry(),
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
        // Null filters are skipped, both time bounds include equality, and no sort is applied.
        return tx.asMap(commands).values.map { it.second }.filter { c ->
            (userId == null || (c.agents.any { it.userId == userId })) &&
                (fromIncluding == null || c.created >= fromIncluding) &&
                (untilIncluding == null || c.created <= untilIncluding)
        }.stream()
    }

    fun selectBySequences(tx: Transaction, sequences: List<Long>): List<Sequenced<Command>> {
        tx as MemoryTransaction
        // Output follows sequence order, not request order; e.g. [5, 2] with both stored gives 2,
        // then 5, and unknown sequences are dropped.
        return tx.asMap(commands).values.sortedBy { it.first }.filter { sequences.contains(it.first) }
            .map { Sequenced(it.first, it.second) }
    }

    fun selectFromSequence(tx: Transaction, sequence: Long): Stream<Sequenced<Command>> {
        tx as MemoryTransaction
        // Exclusive: a sequence of 3 returns 4, 5 and so on.
        return tx.asMap(commands).entries.sortedBy { it.value.first }.filter { it.value.first > sequence }
            .map { Sequenced(it.value.first, it.value.second) }.stream()
    }

    /**
     * The counter is not reset, so numbering continues after a truncate.
     */
    fun truncate(tx: Transaction) = (tx as MemoryTransaction).asMap(commands).clear()
}
