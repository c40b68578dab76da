/*
 * Keeps proto definitions in memory, keyed by ProtoId, each stored with a sequence number from a
 * counter that other stores may share. Every call casts the caller's transaction to
 * MemoryTransaction, so any other transaction type makes the cast throw. Writes take a fresh
 * sequence and queue a PROTOS notification for commit, and subscribers of protos() can then read
 * the entry back through selectBySequences or selectFromSequence.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.Type
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.ListenerMessage.Item
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import com.valrenia.platform.storage.nonpersistent.racingEmissionRetry
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

@Suppress("UNCHECKED_CAST")
class MemoryProtos(sequence: AtomicLong = AtomicLong(0L)) {

    private val emitter = Sinks.many().multicast().directAllOrNothing<ListenerMessage>()

    /**
     * Numbers are drawn before the transaction commits, so rolled-back writes and rejected inserts
     * leave gaps in the sequence.
     */
    private val idx = sequence

    private val stash = KVStore<ProtoId, Pair<Long, Proto<Type>>>()

    fun protos(): Flux<ListenerMessage> = ListenerMessage.filterByChannel(emitter.asFlux(), MessageChannel.PROTOS)

    fun selectBySequences(tx: Transaction, sequences: List<Long>): List<Sequenced<Proto<Type>>> {
        tx as MemoryTransaction
        // Results come in ascending sequence order, and requested sequences with no entry are
        // simply absent.
        return tx.asMap(stash)
            .values
            .sortedBy { it.first }
            .filter { it.first in sequences }
            .map { Sequenced(it.first, it.second) }
    }

    fun selectFromSequence(tx: Transaction, sequence: Long): Stream<Sequenced<Proto<Type>>> {
        tx as MemoryTransaction
        // Only entries strictly after the given sequence are returned, so passing the last
        // sequence a subscriber saw yields only newer entries.
        return tx.asMap(stash)
            .entries
            .sortedBy { it.value.first }
            .filter { it.value.first > sequence }
            .map { Sequenced(it.value.first, it.value.second) }
            .stream()
    }

    fun getLatestProtoId(tx: Transaction): ProtoId? {
        tx as MemoryTransaction
        // Every upsert takes a new sequence, so this is the proto written most recently, not the
        // first one added; it is null when the store is empty.
        return tx.asMap(stash)
            .entries
            .maxByOrNull { it.value.first }
            ?.value
            ?.second
            ?.protoId
    }

    fun upsert(tx: Transaction, protoId: ProtoId, value: Proto<out Type>): Boolean {
        tx as MemoryTransaction
        val sequence = idx.incrementAndGet()
        val before = tx.asMap(stash).put(protoId, sequence to value)
        // Published only on commit, even when the value is unchanged. An emission racing another
        // commit's is retried for up to a second.
        tx.onCommit { emitter.emitNext(Item(sequence, MessageChannel.PROTOS), racingEmissionRetry()) }
        // True when the id was new or the stored proto differs by equals; the sequence and the
        // notification are spent either way.
        return before == null || before.second != value
    }

    fun insert(tx: Transaction, protoId: ProtoId, value: Proto<out Type>): Boolean {
        tx as MemoryTransaction
        val sequence = idx.incrementAndGet()
        // An existing id keeps its entry and sequence, nothing is queued, and false is returned.
        val before = tx.asMap(stash).putIfAbsent(protoId, sequence to value)
        if (before == null) {
            tx.onCommit { emitter.emitNext(Item(sequence, MessageChannel.PROTOS), racingEmissionRetry()) }
        }
        return before == null
    }

    fun has(tx: Transaction, protoId: ProtoId): Boolean {
        tx as MemoryTransaction
        return protoId in tx.asMap(stash)
    }

    fun get(tx: Transaction, protoId: ProtoId): Proto<Type>? {
        tx as MemoryTransaction
        return tx.asMap(stash)[protoId]?.second
    }

    fun values(tx: Transaction): Stream<Proto<Type>> {
        tx as MemoryTransaction
        return tx.asMap(stash).values.map { it.second }.stream()
    }

    fun size(tx: Transaction): Long {
        tx as MemoryTransaction
        return tx.asMap(stash).size.toLong()
    }

    /**
     * Clears the entries without notifying listeners or resetting the sequence counter, so later
     * writes keep numbering upward.
     */
    fun truncate(tx: Transaction) = (tx as MemoryTransaction).asMap(stash).clear()
}
