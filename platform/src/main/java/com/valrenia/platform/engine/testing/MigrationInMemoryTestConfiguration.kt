/*
 * Supplies in-memory implementations of the migration test hooks. The log store and the
 * transaction manager are new instances on every call, so their state is not shared across calls.
 * The migrator and the engine facade are both built over a caller-supplied kernel, which must be a
 * MemoryKernel. The migrator reuses the NPL contrib configuration from the base class.
 */
package com.valrenia.platform.engine.testing

import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.runtime.plugin.PluginKernel
import com.valrenia.npl.migration.engine.EngineFacade
import com.valrenia.platform.migration.Migrator
import com.valrenia.platform.storage.NPLMigrationLogStorage
import com.valrenia.platform.storage.TransactionManager
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import com.valrenia.platform.storage.nonpersistent.MemoryNPLMigrationLogStorage
import com.valrenia.platform.storage.nonpersistent.MemoryTransactionManager

class MigrationInMemoryTestConfiguration(
    party: String = "party1",
    systemUnderAudit: String = "",
    runOnly: String = "",
    nplContribPath: String = "/npl-contrib",
) : MigrationTestConfiguration(party, systemUnderAudit, runOnly, nplContribPath) {

    override fun logStore(): NPLMigrationLogStorage {
        return MemoryNPLMigrationLogStorage()
    }

    override fun migrator(kernel: PluginKernel): Migrator {
        // The cast requires a MemoryKernel; any other PluginKernel throws ClassCastException here,
        // as in facade.
        return Migrator.test(kernel as MemoryKernel, compilerConfiguration = nplContribConfiguration)
    }

    override fun transactionManager(): TransactionManager {
        return MemoryTransactionManager()
    }

    override fun facade(kernel: PluginKernel): EngineFacade {
        return EngineFacade.test(
            kernel = kernel as MemoryKernel,
            agent = MultiAgent(party, party),
        )
    }

    /**
     * Returns a no-op lambda, so teardown does nothing here.
     */
    override fun tearDown(): () -> Unit = {}
}
