/*
 * Keeps protocol states in memory as two views that are written together: a history keyed by
 * sequence number and the current state for each protocol id. upsert adds to both and queues a
 * STATES notification for commit, and listeners then fetch the entries by sequence through
 * selectBySequences or selectFromSequence, optionally narrowed by claims. The queries over current
 * states share filterState, which both the paged select and the count use, so the count matches
 * what paging walks through. selectBy looks up each history entry's command in the given
 * MemoryCommands to filter by user.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.HistoricalProtocolState
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.ListenerMessage.Companion.filterByChannel
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.SortOptions
import com.valrenia.platform.storage.SortPreference
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import com.valrenia.platform.storage.nonpersistent.racingEmissionRetry
import java.time.Instant
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

/**
 * A state is visible when any single party or observer entry matches the claims; parties and
 * observers are checked alike.
 */
fun isAccessibleWithClaims(state: ProtocolState, claims: Claims) = state.value.parties().values.any { parties -> parties.matches(claims) } ||
    state.value.observers().values.any { observers -> observers.matches(claims) }

/** When the protocol was created; a state's own `created` is when that version was made. */
private val ProtocolState.protocolCreated get() = metadata?.created ?: created

class MemoryStates(private val commands: MemoryCommands, sequence: AtomicLong = AtomicLong(0)) {
    private val emitter = Sinks.many().multicast().directAllOrNothing<ListenerMessage>()
    /**
     * This counter may be shared with other stores, and it advances on every upsert, even one that
     * is never committed.
     */
    private val idx = sequence
    private val historical = KVStore<Long, HistoricalProtocolState>()
    private val current = KVStore<ProtocolId, CurrentProtocolState>()

    fun historicalStates(): Flux<ListenerMessage> {
        return emitter.asFlux().filterByChannel(MessageChannel.STATES)
    }

    fun upsert(
        tx: Transaction,
        value: ProtocolState,
        commandId: CommandId,
    ): Boolean {
        tx.let {
            it as MemoryTransaction
        }.run {
            val nextId = idx.incrementAndGet()
            // History gets an entry on every call, even when the state is unchanged.
            asMap(historical)[nextId] = HistoricalProtocolState(commandId, value)
            val old = asMap(current).put(value.id, CurrentProtocolState(commandId, value))
            // Listeners are only notified after commit, so a sequence they receive already has its
            // history entry written. With the all-or-nothing sink, a subscriber that cannot accept
            // the item fails the emission; one racing another commit's is retried for up to a second.
            onCommit {
                emitter.emitNext(
                    ListenerMessage.Item(nextId, MessageChannel.STATES),
                    racingEmissionRetry(),
                )
            }
            // True when the protocol is new or its state differs by equals from the current one.
            return old == null || old.state != value
        }
    }

    fun selectCurrentStateBy(
        tx: Transaction,
        filterParams: FilterParams,
    ): Stream<ProtocolState> {
        tx as MemoryTransaction
        // Ordered oldest protocol first, by the protocol's creation time rather than the
        // version's.
        val states =
            tx.asMap(current).values
                .filter {
                    filterState(filterParams, it.commandId, it.state)
                }
                .map { it.state }
                .sortedBy { it.protocolCreated }
        return states.stream()
    }

    fun selectCurrentStateBy(
        tx: Transaction,
        filterParams: FilterParams,
        offset: Int,
        limit: Int,
        sortPreference: SortPreference?,
    ): Stream<ProtocolState> {
        tx as MemoryTransaction
        val currentMap = tx.asMap(current)
        // Offsets below zero drop nothing.
        return currentMap
            .values
            .asSequence()
            .filter { filterState(filterParams, it.commandId, it.state) }
            .map { it.state }
            .applySort(sortPreference)
            .drop(offset.coerceAtLeast(0))
            .let { seq ->
                val safeLimit = if (limit > currentMap.size) null else limit
                // A limit above the number of current states means the rest: with 10 current
                // states, offset 3 and limit 50, take(7) returns everything after the first three.
                // Otherwise take(limit) applies, and a negative limit makes take throw.
                seq.take(safeLimit ?: (currentMap.size - offset).coerceAtLeast(0))
            }
            .toList()
            .stream()
    }

    fun selectCurrentStateCountBy(
        tx: Transaction,
        filterParams: FilterParams,
    ): Long {
        tx as MemoryTransaction
        val currentMap = tx.asMap(current)
        // Counts with the same filter as the paged select, without offset or limit.
        return currentMap.values
            .count { filterState(filterParams, it.commandId, it.state) }
            .toLong()
    }

    fun selectCurrentStateById(
        tx: Transaction,
        key: ProtocolId,
    ): ProtocolState? =
        tx.let {
            it as MemoryTransaction
        }.run {
            asMap(current)[key]?.state
        }

    fun selectCurrentStatesByKeys(
        tx: Transaction,
        keys: Set<ProtocolId>,
    ): Set<ProtocolState> =
        tx.let {
            it as MemoryTransaction
        }.run {
            // Ids with no current state are skipped, and the result is a set of states.
            asMap(current).filterKeys { it in keys }.values.map { it.state }.toSet()
        }

    /**
     * Each null field of params lets its check pass. Date bounds are inclusive, so a state
     * modified exactly at modifiedAfter passes. They compare metadata times, so a state without
     * metadata fails any date bound that is set, and the created bounds use the protocol's
     * creation time rather than the version's.
     */
    private fun filterState(
        params: FilterParams,
        actualCommandId: CommandId,
        state: ProtocolState,
    ): Boolean {
        val protoIdFilter = params.protoId?.let { state.value.type.protoId == it } ?: true
        val protocolIdsFilter = params.protocolIds?.let { state.id in it } ?: true
        // Excludes states whose state name equals the given name.
        val notCurrentStateFilter = params.notCurrentState?.let { state.value.state.name != it } ?: true
        val statesFilter = params.states?.let { it.contains(state.value.state.name) } ?: true
        val commandStateFilter = params.commandId?.let { actualCommandId == it } ?: true
        val claimsFilter = params.claims?.let { isAccessibleWithClaims(state, it) } ?: true
        val modifiedAfterFilter = params.modifiedAfter?.let { state.metadata?.modified?.let { !it.isBefore(params.modifiedAfter) } ?: false } ?: true
        val modifiedBeforeFilter = params.modifiedBefore?.let { state.metadata?.modified?.let { !it.isAfter(params.modifiedBefore) } ?: false } ?: true
        val createdAfterFilter = params.createdAfter?.let { state.metadata?.created?.let { !it.isBefore(params.createdAfter) } ?: false } ?: true
        val createdBeforeFilter = params.createdBefore?.let { state.metadata?.created?.let { !it.isAfter(params.createdBefore) } ?: false } ?: true

        return protoIdFilter &&
            protocolIdsFilter &&
            notCurrentStateFilter &&
            statesFilter &&
            commandStateFilter &&
            claimsFilter &&
            modifiedAfterFilter &&
            modifiedBeforeFilter &&
            createdAfterFilter &&
            createdBeforeFilter
    }


    fun selectBy(
        tx: Transaction,
        userId: String? = null,
        claims: Claims? = null,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        protocolId: ProtocolId? = null,
        commandId: CommandId? = null,
    ): Stream<HistoricalProtocolState> {
        // Runs lazily: the command lookup and every check happen as the stream is consumed, so tx
        // must still be usable then.
        return states(tx).filter { protocolEvent ->
            val correspondingCommand = commands.selectById(tx, protocolEvent.commandId)

            // An entry whose command is not found passes the user filter.
            val matchesUserId =
                correspondingCommand?.let {
                    userId?.let { correspondingCommand.agents.map { it.userId }.contains(userId) } ?: true
                } ?: true
            val matchesParty = claims?.let { isAccessibleWithClaims(protocolEvent.state, it) } ?: true
            // Unlike filterState, these bounds are exclusive and compare the version's own created
            // time.
            val isAfter = from?.let { protocolEvent.state.created.isAfter(it.toInstant()) } ?: true
            val isBefore = until?.let { protocolEvent.state.created.isBefore(it.toInstant()) } ?: true
            val matchProtocolId = protocolId?.let { protocolEvent.state.id == it } ?: true
            val matchCommandId = commandId?.let { protocolEvent.commandId == it } ?: true
            matchesUserId && matchesParty && isAfter && isBefore && matchProtocolId && matchCommandId
        }
    }

    /**
     * Removes the protocol's history created after from and before until, as selectBy bounds them,
     * except the entry of its current version, and returns how many entries were removed.
     */
    fun deleteHistorical(
        tx: Transaction,
        protocolId: ProtocolId,
        from: Instant?,
        until: Instant?,
    ): Int {
        tx as MemoryTransaction
        // This is null when the protocol has no current entry, and history versions are then
        // compared against null.
        val currentVersion = tx.asMap(current)[protocolId]?.state?.version
        val history = tx.asMap(historical).values
        val before = history.size
        // Removing through the values view deletes the map entries, and the count returned is the
        // drop in size.
        history.removeIf {
            it.state.id == protocolId && it.state.version != currentVersion &&
                (from == null || it.state.created.isAfter(from)) && (until == null || it.state.created.isBefore(until))
        }
        return before - history.size
    }

    fun selectBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims? = null,
    ): List<Sequenced<HistoricalProtocolState>> =
        tx.let {
            it as MemoryTransaction
        }.run {
            // Results are ascending by sequence, and because the claims check runs after the
            // sequence match, requested entries that the claims cannot see just drop out.
            asMap(historical)
                .toSortedMap()
                .filter { (sequence, _) -> sequence in sequences }
                .map { (sequence, state) -> Sequenced(sequence, state) }
                .filter { claims == null || isAccessibleWithClaims(it.value.state, claims) }
        }

    fun selectFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims? = null,
    ): Stream<Sequenced<HistoricalProtocolState>> =
        tx.let {
            it as MemoryTransaction
        }.run {
            // Only entries strictly after the given sequence are returned, and the list is built
            // eagerly before it is streamed.
            asMap(historical)
                .toSortedMap()
                .filter { (id, _) -> id > sequence }
                .map { (id, state) -> Sequenced(id, state) }
                .filter { claims == null || isAccessibleWithClaims(it.value.state, claims) }
        }.stream()

    fun states(tx: Transaction): Stream<HistoricalProtocolState> =
        tx.let {
            it as MemoryTransaction
        }.run {
            // Returns the full history in sequence order, copied to a list.
            asMap(historical).toSortedMap().values.toList()
        }.stream()

    private fun Sequence<ProtocolState>.applySort(sort: SortPreference?): Sequence<ProtocolState> {
        // A null preference or any other key sorts by protocol creation, ascending.
        return when (sort?.sortKey) {
            SortOptions.CREATED -> {
                if (sort.sortAscending) this.sortedBy { it.protocolCreated }
                else this.sortedByDescending { it.protocolCreated }
            }
            SortOptions.MODIFIED -> {
                // Null modified times sort first when ascending and last when descending, since
                // Kotlin's nullable comparison ranks null lowest.
                if (sort.sortAscending) this.sortedBy { it.metadata?.modified }
                else this.sortedByDescending { it.metadata?.modified }
            }
            else -> this.sortedBy { it.protocolCreated }
        }
    }

    /**
     * Null fields impose no constraint; filterState applies the rest.
     */
    data class FilterParams(
        val protoId: ProtoId? = null,
        val protocolIds: List<ProtocolId>? = null,
        val notCurrentState: String? = null,
        val states: Set<String>? = null,
        val commandId: CommandId? = null,
        val claims: Claims? = null,
        val modifiedAfter: Instant? = null,
        val modifiedBefore: Instant? = null,
        val createdAfter: Instant? = null,
        val createdBefore: Instant? = null,
    )

    /**
     * Neither resets the sequence nor notifies listeners.
     */
    fun truncate(tx: Transaction) {
        tx as MemoryTransaction
        tx.asMap(historical).clear()
        tx.asMap(current).clear()
    }
}
