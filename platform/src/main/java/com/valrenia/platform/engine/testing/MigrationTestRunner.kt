package com.valrenia.platform.engine.testing

import com.valrenia.npl.migration.NPLMigrationLogEntry

import java.nio.file.Path

import org.intellij.lang.annotations.Language

/**
 * Test Runner
 *
 * This class simplifies the execution of contract migration in a testing
 * environment by providing a simple interface to run migrations and checking
 * their results.
 */
interface MigrationTestRunner : AutoCloseable {
    /**
     * These are the log entries to inspect after running migrations.
     */
    val log: List<NPLMigrationLogEntry>

    /**
     * This is redeclared from AutoCloseable without a throws clause. Kotlin emits no checked
     * Exception here, so Java callers need not catch Exception when closing the runner, for
     * example in try-with-resources.
     */
    override fun close()

    /**
     * Runs all the registered migrations in order. Migrations that have already
     * been applied are not run again unless the force parameter is set to true.
     *
     * @param force re-run the completed migrations.
     * @return true if the migrations ran successfully, false otherwise.
     */
    fun run(
        force: Boolean = false,
    ): Boolean

    /**
     * Runs the migrations up to a specific version.
     *
     * @param version the version to run the migration to.
     * @param force re-run the completed migrations.
     * @return true if the migration ran successfully, false otherwise.
     */
    fun runTo(
        version: String,
        force: Boolean = false,
    ): Boolean

    /**
     * Runs an NPL migration from a source file.
     *
     * @param sourcePath the full source path of the migration.
     */
    fun runNPL(sourcePath: Path)

    /**
     * Runs an NPL migration provided as a string snippet.
     *
     * @param name the source name of the migration
     * @param snippet the NPL snippet containing the migration code
     */
    fun runNPL(
        name: String,
        @Language(value = "NPL") snippet: String,
    )

}
