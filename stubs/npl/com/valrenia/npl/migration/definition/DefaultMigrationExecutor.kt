// Stands in for the maker's NPL engine: runs one change of a migration bundle and logs it.
package com.valrenia.npl.migration.definition

import com.valrenia.npl.migration.NPLMigrationResult
import com.valrenia.npl.migration.engine.EngineFacade
import com.valrenia.npl.migration.log.NPLMigrationLogApi
import com.valrenia.npl.migration.migration.NPLMigrator
import com.valrenia.platform.migration.dsl.MigrationSuccess
import com.valrenia.platform.storage.Transaction

/** NplLoad and Migrate changes go to the migrator; the others change nothing. */
class DefaultMigrationExecutor(
    val facade: EngineFacade,
    private val migrator: NPLMigrator,
    val api: NPLMigrationLogApi,
) {
    /** Logs the change as started, runs it and logs its result; a failure is logged and rethrown. Null: nothing to migrate. */
    fun execute(tx: Transaction, changeId: String, changeSet: ChangeDefinition.ChangeSet, change: ChangeDefinition.Change, tag: String): MigrationSuccess? {
        api.start(changeId)
        val result = try {
            when (change) {
                is ChangeDefinition.NplLoad, is ChangeDefinition.Migrate -> migrator.migrate(tx, changeSet, change, tag)
                else -> null
            }
        } catch (e: Exception) {
            api.finish(changeId, NPLMigrationResult.FAILURE)
            throw e
        }
        api.finish(changeId, NPLMigrationResult.SUCCESS)
        return result
    }
}
