package com.valrenia.platform.migration

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.migration.dsl.MemoryMigrationSession
import com.valrenia.platform.migration.dsl.MigrationEnvironment
import com.valrenia.platform.migration.dsl.MigrationExecutor
import com.valrenia.platform.migration.dsl.MigrationSession
import com.valrenia.platform.migration.dsl.MigrationSuccess
import com.valrenia.platform.migration.dsl.RunnableMigration
import com.valrenia.platform.migration.dsl.SourceBundle
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.MemoryKernel

/**
 * Runs migrations, and the sources they bring, over the stored protocols: one session per call, in
 * the caller's transaction. The migration runner calls it for each change of a bundle.
 */
class Migrator(
    private val newSession: (Transaction) -> MigrationSession,
    private val nplContribConfiguration: NplContribConfiguration?,
) {
    fun migrate(
        tx: Transaction,
        migrations: List<RunnableMigration>,
        sourceBundle: SourceBundle?,
    ): MigrationSuccess = MigrationExecutor(MigrationEnvironment(newSession(tx))).run(migrations, sourceBundle, nplContribConfiguration)

    companion object {
        /** A migrator over an in-memory kernel. */
        fun test(
            kernel: MemoryKernel,
            compilerConfiguration: NplContribConfiguration? = null,
            sessionConfiguration: SessionConfiguration = SessionConfiguration(),
        ) = Migrator({ MemoryMigrationSession(it, kernel, sessionConfiguration) }, compilerConfiguration)
    }
}
