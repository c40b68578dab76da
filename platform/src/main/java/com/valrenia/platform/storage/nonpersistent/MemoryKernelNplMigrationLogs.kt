/*
 * Keeps NPL migration logs and their entries in a process-local map keyed by log id, and nothing
 * is persisted. An entry can only be added or updated after its log is inserted. Calls for unknown
 * ids are ignored, or they return empty, null, 0 or false. An AtomicBoolean acts as the migration
 * lock: startMigrationLock claims it, and commit or rollback releases it.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.migration.NPLMigrationLog
import com.valrenia.npl.migration.NPLMigrationLogEntry
import com.valrenia.npl.migration.NPLMigrationLogState
import com.valrenia.npl.migration.NPLMigrationResult
import com.valrenia.npl.migration.exceptions.NPLMigrationException
import com.valrenia.platform.storage.NPLMigrationLogStorage

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The name the migration tester's in-memory configuration uses.
 */
typealias MemoryNPLMigrationLogStorage = MemoryKernelNplMigrationLogs

class MemoryKernelNplMigrationLogs : NPLMigrationLogStorage {
    /**
     * Each id maps to its descriptor and a mutable entry set. A state change replaces the
     * descriptor, while entries are changed in place.
     */
    private val logs =
        mutableMapOf<
            UUID,
            Pair<NPLMigrationLog, MutableSet<NPLMigrationLogEntry>>,
        >()
    private val locked = AtomicBoolean(false)

    override fun insertEntries(
        logId: UUID,
        nplMigrationLogEntry: NPLMigrationLogEntry,
    ) {
        // Entries for a log that was never inserted are dropped without error.
        logs[logId]?.second?.add(nplMigrationLogEntry)
    }

    override fun insert(nplMigrationLog: NPLMigrationLog): Boolean {
        // Re-inserting an existing id replaces the descriptor and discards its entries.
        logs[nplMigrationLog.id] = nplMigrationLog to mutableSetOf()
        return true
    }

    override fun selectEntries(): List<NPLMigrationLogEntry> = logs.values.flatMap { it.second }.sortedBy { it.executionEnd }

    override fun selectEntriesByLogId(logId: UUID): List<NPLMigrationLogEntry> = logs[logId]?.second?.toList() ?: emptyList()

    override fun selectAll(): List<NPLMigrationLog> = logs.values.map { it.first }

    /**
     * An unknown id or a known log with no entries yields 0.
     */
    override fun selectMaxExecutionOrderByLogId(logId: UUID): Int = logs[logId]?.second?.maxOfOrNull { it.order } ?: 0

    override fun selectByState(state: NPLMigrationLogState): List<NPLMigrationLog> = logs.values.map { it.first }.filter { it.state == state }

    override fun selectByNotState(state: NPLMigrationLogState): List<NPLMigrationLog> = logs.values.map { it.first }.filterNot { it.state == state }

    override fun selectById(id: UUID): NPLMigrationLog? =
        logs
            .filterKeys { it == id }.values
            .map { it.first }
            .singleOrNull()

    override fun updateState(
        logId: UUID,
        state: NPLMigrationLogState,
    ): Boolean {
        val pair = logs[logId] ?: return false
        val newDescriptor = pair.first.copy(state = state)
        logs[logId] = newDescriptor to pair.second
        return true
    }

    override fun updateEntries(
        logId: UUID,
        newResult: NPLMigrationResult,
        changeId: String,
        executionEnd: Instant,
    ) {
        val pair = logs[logId] ?: return
        // Only entries for this change that still lack a result are picked, so completed entries
        // keep their result. The picked entries are removed, and their updated copies are added
        // back.
        val selected = pair.second.filter { it.changeId == changeId && it.executionResult == null }.toSet()

        val updated = selected.map { it.copy(executionResult = newResult, executionEnd = executionEnd) }
        pair.second.removeAll(selected)
        pair.second.addAll(updated)
    }

    override fun startMigrationLock() {
        // Only one caller can move the flag from false to true. A second start before commit or
        // rollback throws.
        val acquired = locked.compareAndSet(false, true)
        if (!acquired) {
            throw NPLMigrationException.ConcurrentMigrationException(RuntimeException())
        }
    }

    override fun commit() {
        locked.set(false)
    }

    override fun rollback() {
        // Releases the lock without undoing any log or entry changes made while it was held.
        locked.set(false)
    }
}
