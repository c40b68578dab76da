package com.valrenia.platform.engine.testing

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.runtime.plugin.PluginKernel
import com.valrenia.npl.migration.engine.EngineFacade
import com.valrenia.platform.migration.Migrator
import com.valrenia.platform.storage.NPLMigrationLogStorage
import com.valrenia.platform.storage.TransactionManager

/**
 * Migration Test Configuration.
 *
 * Allows customizing this Migration testing framework for different scenarios.
 *
 * - Provide a test-specific version of the creator of the migrator, can be used to
 * intercept some of its method to create mocks.
 *
 * @property party the party allowed to perform the migration
 * @property systemUnderAudit the system under audit name
 * @property runOnly the target migration to run, if any.
 */
abstract class MigrationTestConfiguration(
    val party: String,
    val systemUnderAudit: String,
    val runOnly: String,
    nplContribPath: String = "/npl-contrib",
) {
    // The system property takes precedence over the environment variable.
    val platformVersion: String =
        (System.getenv(PLATFORM_VERSION) ?: PLATFORM_DEV_VERSION)
            .let { System.getProperty(PLATFORM_VERSION_PROPERTY, it) }

    /**
     * This must stay below platformVersion. Property initialisers run in declaration order, so
     * declaring this first would read an unset version. It is computed once per instance.
     */
    val nplContribConfiguration = NplContribConfiguration(nplContribPath, platformVersion)

    abstract fun logStore(): NPLMigrationLogStorage

    /**
     * Implementations may demand a specific kernel subtype.
     */
    abstract fun migrator(kernel: PluginKernel): Migrator

    abstract fun transactionManager(): TransactionManager

    abstract fun facade(kernel: PluginKernel): EngineFacade

    /**
     * This returns the cleanup action instead of running it, so the caller decides when teardown
     * happens.
     */
    abstract fun tearDown(): () -> Unit
}

/**
 * When set, this overrides the PLATFORM_VERSION environment variable; both fall back to
 * PLATFORM_DEV_VERSION.
 */
const val PLATFORM_VERSION_PROPERTY = "noumena.platform.version"

const val PLATFORM_VERSION = "PLATFORM_VERSION"

const val PLATFORM_DEV_VERSION = "0.0.1-SNAPSHOT"

@Deprecated("Replaced by MigrationInMemoryTestConfiguration (deprecated as of 2024.1.7)")
typealias Configuration = MigrationInMemoryTestConfiguration
