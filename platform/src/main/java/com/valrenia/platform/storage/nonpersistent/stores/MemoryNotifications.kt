/*
 * Holds notifications in an in-memory store, each under a random UUID and paired with a number
 * drawn from an AtomicLong that the caller may supply. Subscribers are told about new sequence
 * numbers through a Reactor multicast sink, filtered to the notifications channel. insert writes
 * the entry into the transaction's map and emits its sequence only from a commit callback, and
 * readers then fetch entries by sequence through selectBySequences or selectFromSequence.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.Sequenced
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

@Suppress("UNCHECKED_CAST")
class MemoryNotifications(sequence: AtomicLong = AtomicLong(0)) {
    /**
     * With directAllOrNothing, a message is dropped for all subscribers if any one of them cannot
     * take it.
     */
    private val emitter = Sinks.many().multicast().directAllOrNothing<ListenerMessage>()
    private val idx = sequence
    /**
     * The UUID key is not used for lookups in this class; reads go by the sequence number stored
     * in the value.
     */
    private val notifications = KVStore<UUID, Pair<Long, StoredNotification>>()

    fun notifications(): Flux<ListenerMessage> {
        return emitter.asFlux().filterByChannel(MessageChannel.NOTIFICATIONS)
    }

    fun selectBySequences(
        tx: Transaction,
        sequences: List<Long>,
    ): List<Sequenced<StoredNotification>> {
        // Results come back in ascending sequence order, and requested sequences that are not
        // stored are skipped: asking for 3 and 9 with only 3 stored yields one item.
        return (tx as MemoryTransaction).asMap(notifications)
            .values
            .sortedBy { it.first }
            .filter { sequences.contains(it.first) }
            .map { Sequenced(it.first, it.second) }
    }

    fun selectFromSequence(
        tx: Transaction,
        sequence: Long,
    ): Stream<Sequenced<StoredNotification>> {
        // Exclusive lower bound: sequence 5 yields 6, 7 and so on. The list is built before the
        // stream, so later inserts don't appear in it.
        return (tx as MemoryTransaction).asMap(notifications)
            .entries
            .sortedBy { it.value.first }
            .filter { it.value.first > sequence }
            .map { Sequenced(it.value.first, it.value.second) }
            .let { StreamSupport.stream(it.spliterator(), false) }
    }

    fun insert(
        tx: Transaction,
        notification: Notification,
        protocolVersion: Long,
        commandId: CommandId,
    ) {
        val storedNotification =
            StoredNotification(
                notification,
                protocolVersion,
                commandId,
            )
        val id = UUID.randomUUID()
        // The number is taken before commit, so an insert whose transaction never commits leaves a
        // gap in the sequence.
        val nextSequence = idx.incrementAndGet()

        (tx as MemoryTransaction).asMap(notifications).put(id, nextSequence to storedNotification)
        // Listeners are only told about the new sequence once the transaction commits.
        tx.onCommit {
            // An emission racing another commit's is retried for up to a second rather than
            // thrown from the commit callback.
            emitter.emitNext(
                ListenerMessage.Item(nextSequence, MessageChannel.NOTIFICATIONS),
                racingEmissionRetry(),
            )
        }
    }

    /**
     * The sequence counter is not reset, so numbers keep rising after a truncate.
     */
    fun truncate(tx: Transaction) = (tx as MemoryTransaction).asMap(notifications).clear()
}
