/*
 * Declares storage for NPL migration logs and their entries: inserting them, looking logs up by id
 * or state, reading entries per log, updating a log's state and an entry's result, and holding the
 * migration lock until commit or rollback.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.migration.NPLMigrationLog
import com.valrenia.npl.migration.NPLMigrationLogEntry
import com.valrenia.npl.migration.NPLMigrationLogState
import com.valrenia.npl.migration.NPLMigrationResult
import java.time.Instant
import java.util.UUID

/**
 * Migration logs and their entries. Takes no Transaction: startMigrationLock takes the migration
 * lock, and commit or rollback release it.
 */
interface NPLMigrationLogStorage {
    fun insertEntries(
        logId: UUID,
        nplMigrationLogEntry: NPLMigrationLogEntry,
    )

    fun insert(nplMigrationLog: NPLMigrationLog): Boolean

    fun selectEntries(): List<NPLMigrationLogEntry>

    fun selectEntriesByLogId(logId: UUID): List<NPLMigrationLogEntry>

    fun selectAll(): List<NPLMigrationLog>

    /**
     * The return type is a plain Int, not Int?, so the signature gives no null for a log that has
     * no entries.
     */
    fun selectMaxExecutionOrderByLogId(logId: UUID): Int

    fun selectByState(state: NPLMigrationLogState): List<NPLMigrationLog>

    fun selectByNotState(state: NPLMigrationLogState): List<NPLMigrationLog>

    /**
     * This is the only single-log lookup, and a nullable result lets it report a missing log,
     * where the list queries can only return empty.
     */
    fun selectById(id: UUID): NPLMigrationLog?

    fun updateState(
        logId: UUID,
        state: NPLMigrationLogState,
    ): Boolean

    fun updateEntries(
        logId: UUID,
        newResult: NPLMigrationResult,
        changeId: String,
        executionEnd: Instant,
    )

    fun startMigrationLock()

    fun commit()

    fun rollback()
}
