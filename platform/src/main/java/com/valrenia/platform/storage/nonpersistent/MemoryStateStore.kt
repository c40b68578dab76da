/*
 * Keeps protocol states in memory as an append-only history keyed by a sequence number and a map
 * holding the latest state for each protocol id, both read and written through a
 * MemoryTransaction's view of the stores. upsert draws the next number, writes both maps, and on
 * commit emits that number on the STATES channel of a multicast sink, which historicalStates
 * exposes. Queries over current states share one predicate built from FilterParams, while history
 * queries sort by sequence and may also filter by claims. Methods that take a Transaction cast it
 * to MemoryTransaction, so callers must pass that type.
 */
package com.valrenia.platform.storage.nonpersistent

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
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.isAccessibleWithClaims
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

@Suppress("TooManyFunctions")
class MemoryStateStore(private val commandStoreImpl: MemoryCommandStore) {
    /**
     * Direct multicast with all-or-nothing delivery: each message reaches every current subscriber
     * or none, and nothing is replayed to later subscribers.
     */
    private val emitter: Sinks.Many<ListenerMessage> = Sinks.many().multicast().directAllOrNothing()
    /**
     * Starts at zero, so the first sequence number handed out is 1; numbers are drawn when upsert
     * runs, so history keys follow call order.
     */
    private val idx = AtomicLong()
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
        tx as MemoryTransaction
        val nextId = idx.incrementAndGet()

        tx.asMap(historical)[nextId] = HistoricalProtocolState(commandId, value)
        val old = tx.asMap(current)
            .put(value.id, CurrentProtocolState(commandId, value))

        // Emitting only on commit means listeners see only committed sequence numbers; the message
        // carries just the number, and the state is read back, for example through
        // selectBySequences.
        tx.onCommit {
            emitter.emitNext(ListenerMessage.Item(nextId, MessageChannel.STATES), Sinks.EmitFailureHandler.FAIL_FAST)
        }

        // True when the protocol had no current state or its stored state differs by equals from
        // the new one, so rewriting an identical state returns false.
        return old == null || old.state != value
    }

    fun selectCurrentStateBy(
        tx: Transaction,
        filterParams: FilterParams,
    ): Stream<ProtocolState> {
        tx as MemoryTransaction
        return tx.asMap(current).values
            .filter { (commandId, state) -> filterState(filterParams, commandId, state) }
            .map { it.state }
            .sortedBy { it.created }
            .stream()
    }

    fun selectCurrentStateBy(
        tx: Transaction,
        filterParams: FilterParams,
        offset: Int,
        limit: Int,
    ): Stream<ProtocolState> {
        tx as MemoryTransaction
        val currentMap = tx.asMap(current)
        return currentMap.values
            .asSequence()
            .filter { (commandId, state) -> filterState(filterParams, commandId, state) }
            .map { it.state }
            .sortedBy { it.created }
            .drop(offset.coerceAtLeast(0))
            .take(if (limit <= currentMap.size) limit else (currentMap.size - offset).coerceAtLeast(0))
            .toList()
            .stream()
    }

    fun selectCurrentStateCountBy(
        tx: Transaction,
        filterParams: FilterParams,
    ): Long {
        tx as MemoryTransaction
        val currentMap = tx.asMap(current)
        // Counts with the same predicate as the listing methods, so a count matches the unpaged
        // result for the same params.
        return currentMap.values
            .count { (commandId, state) -> filterState(filterParams, commandId, state) }
            .toLong()
    }

    fun selectCurrentStateById(
        tx: Transaction,
        key: ProtocolId,
    ): ProtocolState? {
        tx as MemoryTransaction
        return tx.asMap(current)[key]?.state
    }

    fun selectCurrentStatesByKeys(
        tx: Transaction,
        keys: Set<ProtocolId>,
    ): Set<ProtocolState> {
        tx as MemoryTransaction
        // Ids absent from the map are skipped, and toSet merges states that are equal.
        return tx.asMap(current).filterKeys {
            it in keys
        }.values
            .map { it.state }
            .toSet()
    }

    /**
     * Every null parameter counts as a match, so empty FilterParams accepts every state; state
     * names are compared exactly, case included.
     */
    private fun filterState(
        params: FilterParams,
        actualCommandId: CommandId,
        state: ProtocolState,
    ): Boolean {
        val protoIdFilter =
            params.protoId?.let { protoId -> protoId == state.value.type.protoId } ?: true
        val protocolIdsFilter =
            params.protocolIds?.let { protocolIds -> protocolIds.contains(state.id) } ?: true
        val notCurrentStateFilter =
            params.notCurrentState?.let { notState -> !state.value.state.name.equals(notState) } ?: true
        val currentStateFilter =
            params.currentState?.let { currentState -> state.value.state.name.equals(currentState) } ?: true
        val commandStateFilter =
            params.commandId?.let { commandId -> actualCommandId == commandId } ?: true
        val claimsFilter =
            params.claims?.let { isAccessibleWithClaims(state, it) } ?: true


        return protoIdFilter
            && protocolIdsFilter
            && notCurrentStateFilter
            && currentStateFilter
            && commandStateFilter
            && claimsFilter
    }

    /**
     * Scans history in sequence order, and the predicate runs only when the returned stream is
     * consumed, looking up each entry's command at that time.
     */
    fun selectBy(
        tx: Transaction,
        userId: String? = null,
        claims: Claims? = null,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        protocolId: ProtocolId? = null,
        commandId: CommandId? = null,
    ): Stream<HistoricalProtocolState> {
        return states(tx)
            .filter { state ->
                val correspondingCommand = commandStoreImpl.selectById(tx, state.commandId)

                // If the command cannot be found, the user id check passes.
                val matchesUserId = correspondingCommand?.let { command ->
                    userId?.let { uid -> command.agents.map { it.userId }.contains(uid) } ?: true
                } ?: true
                val matchesParty = claims?.let { isAccessibleWithClaims(state.state, it) } ?: true
                // Both bounds are strict, so a state created exactly at from or until is excluded.
                val isAfter = from?.let { state.state.created.isAfter(it.toInstant()) } ?: true
                val isBefore = until?.let { state.state.created.isBefore(it.toInstant()) } ?: true
                val matchProtocolId = protocolId?.let { state.state.id == it } ?: true
                val matchCommandId = commandId?.let { state.commandId == it } ?: true

                matchesUserId && matchesParty && isAfter && isBefore && matchProtocolId && matchCommandId
            }
    }

    fun selectBySequences(
        tx: Transaction,
        sequences: List<Long>,
        claims: Claims? = null,
    ): List<Sequenced<HistoricalProtocolState>> {
        tx as MemoryTransaction
        // Sorting first keeps results in sequence order, whatever the order of the input list;
        // repeated numbers in the list still yield one entry each, and unknown numbers are
        // skipped.
        return tx.asMap(historical).toSortedMap()
            .filterKeys { it in sequences }
            .map { (s, hp) -> Sequenced(s, hp) }
            .filter { hp -> claims?.let { isAccessibleWithClaims(hp.value.state, it) } ?: true }
    }

    fun selectFromSequence(
        tx: Transaction,
        sequence: Long,
        claims: Claims? = null,
    ): Stream<Sequenced<HistoricalProtocolState>> {
        tx as MemoryTransaction
        // The starting sequence itself is included.
        return tx.asMap(historical).toSortedMap()
            .filterKeys { it >= sequence }
            .map { (s, hp) -> Sequenced(s, hp) }
            .filter { hp -> claims?.let { isAccessibleWithClaims(hp.value.state, it) } ?: true }
            .stream()
    }

    fun states(tx: Transaction): Stream<HistoricalProtocolState> {
        tx as MemoryTransaction
        // Ascending sequence order, which is the order in which upsert calls drew their numbers.
        return tx.asMap(historical).toSortedMap().values.stream()
    }

    data class FilterParams(
        val protoId: ProtoId? = null,
        val protocolIds: List<ProtocolId>? = null,
        val notCurrentState: String? = null,
        val currentState: String? = null,
        val commandId: CommandId? = null,
        val claims: Claims? = null,
    )
}
