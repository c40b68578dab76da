// Stands in for the maker's NPL engine: deploys NPL sources, with a migration bundle or without.
package com.valrenia.npl.migration

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Migrate
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.runtime.Session
import com.valrenia.npl.migration.config.NPLMigrationRunnerConfiguration
import com.valrenia.npl.migration.definition.ChangeDefinition
import com.valrenia.npl.migration.definition.ChangeDefinitionRunner
import com.valrenia.npl.migration.definition.DefaultMigrationExecutor
import com.valrenia.npl.migration.engine.EngineFacade
import com.valrenia.npl.migration.log.NPLMigrationLogApi
import com.valrenia.npl.migration.log.NPLMigrationSessionHandler
import com.valrenia.npl.migration.migration.NPLMigrator
import com.valrenia.platform.migration.Migrator
import com.valrenia.platform.migration.dsl.MigrationSourceLoader
import com.valrenia.platform.migration.dsl.SourceBundle
import com.valrenia.platform.storage.NPLMigrationLogStorage
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import com.valrenia.platform.storage.nonpersistent.MemoryNPLMigrationLogStorage
import com.valrenia.platform.storage.nonpersistent.provisionCompiledSources
import java.nio.charset.Charset

class NPLMigrationService(
    private val kernel: MemoryKernel,
    private val logStore: NPLMigrationLogStorage = MemoryNPLMigrationLogStorage(),
    private val nplContribConfiguration: NplContribConfiguration = NplContribConfiguration(),
) {
    /** Runs the bundle's changes not yet run, in `tx`, as the system. */
    fun run(tx: Transaction, config: NPLMigrationRunnerConfiguration) {
        val bundle = config.migrationBundle
        val definition = ChangeDefinition.load(bundle, config.configFile.content.getString(Charset.defaultCharset()))
        val api = NPLMigrationLogApi(config.engineVersion, NPLMigrationSessionHandler(definition.systemUnderAudit, logStore))
        api.connect()
        try {
            api.openAuditIfNotOpen()
            val executor = DefaultMigrationExecutor(EngineFacade(kernel, MultiAgent.SYSTEM), NPLMigrator(bundle, Migrator.test(kernel, nplContribConfiguration)), api)
            ChangeDefinitionRunner(definition, bundle, executor, MultiAgent.SYSTEM.userId, config.runOnly, false).run(tx, false)
            api.closeAudit(true)
            logStore.commit()
        } catch (e: Exception) {
            logStore.rollback()
            throw e
        }
    }

    /** Compiles the bundle's sources under its tag and provisions them, without migrating, under one recorded command. */
    fun provision(tx: Transaction, bundle: SourceBundle) {
        val compiled = MigrationSourceLoader.compileBundle(bundle, false, nplContribConfiguration)
        val command = Migrate(kernel.getTime(), listOf(Agent.SYSTEM), "provision")
        kernel.provisionCompiledSources(tx, command, bundle.sources, compiled)
        kernel.commit(tx, Session(tx, kernel).getProposal(command))
    }
}
