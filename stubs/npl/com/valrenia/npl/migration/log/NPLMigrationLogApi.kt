// Stands in for the maker's NPL engine: the audit log of the migrations of one system under audit.
package com.valrenia.npl.migration.log

import com.valrenia.npl.migration.NPLMigrationLog
import com.valrenia.npl.migration.NPLMigrationLogEntry
import com.valrenia.npl.migration.NPLMigrationLogState
import com.valrenia.npl.migration.NPLMigrationResult
import java.time.Instant
import java.util.UUID
import mu.KotlinLogging

/** An audit is one log; it is RUNNING while changes may be logged into it, then CLOSED. */
class NPLMigrationLogApi(private val platformVersion: String, private val handler: NPLMigrationSessionHandler) {
    private val store get() = handler.store
    private val logger = KotlinLogging.logger {}

    private fun logs() = store.selectAll().filter { it.systemUnderAudit == handler.systemUnderAudit }

    private fun current() = logs().lastOrNull()

    /** The state of the latest audit; CLOSED when there is none. */
    val state: NPLMigrationLogState get() = current()?.state ?: NPLMigrationLogState.CLOSED

    /** Takes the migration lock. */
    fun connect() = handler.lock()

    fun openAuditIfNotOpen() {
        if (state != NPLMigrationLogState.RUNNING) {
            store.insert(NPLMigrationLog(UUID.randomUUID(), handler.systemUnderAudit, platformVersion, NPLMigrationLogState.RUNNING))
        }
    }

    /** Closes the running audit; `force` closes it even if its last change failed. */
    fun closeAudit(force: Boolean) {
        val log = current() ?: return
        if (force || store.selectEntriesByLogId(log.id).none { it.executionResult == NPLMigrationResult.FAILURE }) {
            store.updateState(log.id, NPLMigrationLogState.CLOSED)
        }
    }

    /** The entries of every audit of this system, in the order they ran. */
    fun getLog(): List<NPLMigrationLogEntry> = logs().flatMap { log -> store.selectEntriesByLogId(log.id).sortedBy { it.order } }

    fun hasSucceeded(changeId: String) = getLog().any { it.changeId == changeId && it.executionResult == NPLMigrationResult.SUCCESS }

    /** Logs the start of a change in the running audit. */
    fun start(changeId: String) {
        openAuditIfNotOpen()
        val log = current()!!
        store.insertEntries(log.id, NPLMigrationLogEntry(log.id, changeId, store.selectMaxExecutionOrderByLogId(log.id) + 1))
    }

    fun finish(changeId: String, result: NPLMigrationResult) = store.updateEntries(current()!!.id, result, changeId, Instant.now())

    /** `all`: every audit, else only the latest. */
    fun printLog(all: Boolean) {
        (if (all) getLog() else current()?.let { log -> store.selectEntriesByLogId(log.id).sortedBy { it.order } }.orEmpty())
            .forEach { logger.info { "${it.order} ${it.changeId}: ${it.executionResult} at ${it.executionEnd}" } }
    }
}
