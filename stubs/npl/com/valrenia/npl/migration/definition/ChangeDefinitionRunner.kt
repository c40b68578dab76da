// Stands in for the maker's NPL engine: runs the changes of a migration descriptor in order.
package com.valrenia.npl.migration.definition

import com.valrenia.platform.migration.dsl.MigrationSuccess
import com.valrenia.platform.storage.Transaction
import org.apache.commons.vfs2.FileObject

/**
 * Runs every change in `tx`, skipping changes already logged as successful unless forced. `runOnly`,
 * when set, is the only changeset that runs; `validate` checks the descriptor against the bundle
 * first. `party` is who migrates.
 */
class ChangeDefinitionRunner(
    private val definition: ChangeDefinition,
    private val bundle: FileObject,
    private val executor: DefaultMigrationExecutor,
    val party: String,
    private val runOnly: String,
    private val validate: Boolean,
) {
    sealed class ChangeResult

    /** A change that compiled sources and ran migrations under `tag`. */
    data class ChangeMigrationResult(val tag: String?, val migrationSuccess: MigrationSuccess) : ChangeResult() {
        fun hasUserDefinedEntries() = migrationSuccess.hasUserDefinedEntries
    }

    /** A change that had nothing to migrate, or had already run. */
    data class ChangeDoneResult(val skipped: Boolean) : ChangeResult()

    data class ChangeDefinitionRunnerResult(val changeSet: String, val changeId: String, val changeResult: ChangeResult)

    fun run(tx: Transaction, force: Boolean): List<ChangeDefinitionRunnerResult> {
        if (validate) definition.validate(bundle)
        return definition.changesets.filter { runOnly.isBlank() || it.name == runOnly }.flatMap { changeSet ->
            changeSet.changes.mapIndexed { i, change ->
                val changeId = "${changeSet.name}/${i + 1}-${change.javaClass.simpleName}"
                val result = if (!force && executor.api.hasSucceeded(changeId)) {
                    ChangeDoneResult(true)
                } else {
                    executor.execute(tx, changeId, changeSet, change, tag(changeSet))?.let { ChangeMigrationResult(tag(changeSet), it) } ?: ChangeDoneResult(false)
                }
                ChangeDefinitionRunnerResult(changeSet.name, changeId, result)
            }
        }
    }

    /** The tag of a changeset's types: "<system under audit>-<changeset>". */
    private fun tag(changeSet: ChangeDefinition.ChangeSet) = listOf(definition.systemUnderAudit, changeSet.name).filter { it.isNotBlank() }.joinToString("-")
}
