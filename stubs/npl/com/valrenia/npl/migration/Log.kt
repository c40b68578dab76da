// Stands in for the maker's NPL engine: the audit log records of migration runs.
package com.valrenia.npl.migration

import java.time.Instant
import java.util.UUID

enum class NPLMigrationLogState { RUNNING, CLOSED }

enum class NPLMigrationResult { SUCCESS, FAILURE }

/** One run of the migrations of a system under audit. */
data class NPLMigrationLog(val id: UUID, val systemUnderAudit: String, val platformVersion: String, val state: NPLMigrationLogState)

/** One change of a run; its result and end are set once it has run. */
data class NPLMigrationLogEntry(
    val logId: UUID,
    val changeId: String,
    val order: Int,
    val executionResult: NPLMigrationResult? = null,
    val executionEnd: Instant? = null,
)
