/*
 * Runs NPL migrations and NPL tests against an engine for testing, with engine, migrator, log
 * store and transactions all coming from the supplied configuration. Construction loads the change
 * definition from the migration home's config file and opens the audit log, closing it at once if
 * it reports RUNNING. It also backs up the kotlin-script folder and rewrites it to the configured
 * system-under-audit name. Each run or runTo appends runner results to a shared context, and
 * runNPL compiles tests against the newest result that has user-defined entries, so it only works
 * after a migration. close undoes the script rewrite, closes the audit and clears the context.
 */
package com.valrenia.platform.engine.testing

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Source
import com.valrenia.npl.lang.TestValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.plugin.PluginKernel
import com.valrenia.npl.migration.NPLMigrationLogEntry
import com.valrenia.npl.migration.NPLMigrationLogState
import com.valrenia.npl.migration.config.NPLMigrationRunnerConfiguration
import com.valrenia.npl.migration.definition.ChangeDefinition
import com.valrenia.npl.migration.definition.ChangeDefinitionRunner
import com.valrenia.npl.migration.definition.ChangeDefinitionRunner.ChangeMigrationResult
import com.valrenia.npl.migration.definition.DefaultMigrationExecutor
import com.valrenia.npl.migration.engine.EngineFacade
import com.valrenia.npl.migration.log.NPLMigrationLogApi
import com.valrenia.npl.migration.log.NPLMigrationSessionHandler
import com.valrenia.npl.migration.migration.NPLMigrator
import com.valrenia.npl.testing.NplMigrationTestListener
import com.valrenia.npl.testing.TestExecutor
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.stream.Stream
import kotlin.io.path.name
import mu.KLogger
import mu.KotlinLogging
import org.apache.commons.vfs2.VFS
import org.intellij.lang.annotations.Language

class EngineMigrationTester(
    migrationHome: File,
    internal val configuration: MigrationTestConfiguration,
    private val kernel: PluginKernel,
) : MigrationTestEngine, MigrationTestRunner {
    /**
     * Secondary constructor that gives the tester its own new PluginKernel, shared by the
     * migrator, the facade and NPL test runs.
     */
    constructor(migrationHome: File, configuration: MigrationTestConfiguration) : this(
        migrationHome,
        configuration,
        PluginKernel(),
    )

    private val migrationHome = migrationHome
    /**
     * The migration home is resolved as a VFS file; the config file and the migration bundle used
     * below are both read from this configuration.
     */
    private val runnerConfiguration =
        NPLMigrationRunnerConfiguration(
            VFS.getManager().resolveFile(migrationHome.path),
            configuration.platformVersion,
            configuration.runOnly,
        )
    private val kotlinScript = File(migrationHome, "/kotlin-script")
    private val kotlinScriptBackup = File(migrationHome, "/kotlin-script-backup")
    private val logStore = configuration.logStore()
    private val migrator = configuration.migrator(kernel)
    private val transactionManager = configuration.transactionManager()
    private val engineFacade = configuration.facade(kernel)
    /**
     * Holds results from every run and runTo call until close resets it; runNPL reads the latest
     * qualifying entry from here.
     */
    private var migrationContext = MigrationTesterContext()
    private val tearDown = configuration.tearDown()
    /**
     * Relies on runnerConfiguration being initialised above, since property initialisers run in
     * declaration order; the config file is decoded with the platform default charset.
     */
    private val definition =
        with(runnerConfiguration.configFile.content.getString(Charset.defaultCharset())) {
            val migrationBundle = runnerConfiguration.migrationBundle
            ChangeDefinition.load(migrationBundle, this)
        }
    /**
     * A blank configured value falls back to the definition's own name, for example "" becomes the
     * name in the config file.
     */
    private val systemUnderAudit: String = configuration.systemUnderAudit.ifBlank { definition.systemUnderAudit }
    private val api =
        NPLMigrationLogApi(
            configuration.platformVersion,
            NPLMigrationSessionHandler(systemUnderAudit, logStore),
        ).apply {
            connect()
            openAuditIfNotOpen()
            if (state == NPLMigrationLogState.RUNNING) {
                closeAudit(true)
            }
        }

    /**
     * Runs after every property initialiser above, so definition and systemUnderAudit are already
     * set when updateKotlinScript reads them.
     */
    init {
        logger.debug { "Yaml file: ${runnerConfiguration.configFile.path}" }
        logger.debug { "Configuration: $configuration" }
        updateKotlinScript()
    }

    /**
     * When parties is null, the protocol is created with a single party built from
     * configuration.party; prototypeId must be parseable by ProtoId.parse.
     */
    override fun create(
        prototypeId: String,
        arguments: List<Value>,
        parties: List<PartyValue>?,
        observers: Map<String, PartyValue>,
    ): ProtocolReferenceValue =
        transactionManager.run { tx ->
            engineFacade.createProtocol(
                tx,
                ProtoId.parse(prototypeId),
                parties ?: listOf(PartyValue(configuration.party)),
                arguments,
                observers,
            )
        }

    override fun selectAction(
        protocolId: ProtocolId,
        action: String,
        arguments: List<Value>,
        party: PartyValue?,
    ): Value =
        transactionManager.run { tx ->
            engineFacade.selectAction(tx, protocolId, action = action, arguments = arguments, party = party)
        }

    /**
     * Uses a read transaction and returns null when the facade finds no state for the id.
     */
    override fun getProtocolStateById(protocolId: ProtocolId): ProtocolState? =
        transactionManager.read { tx ->
            engineFacade.getProtocolStateById(tx, protocolId)
        }

    override fun getCurrentProtocolStates(prototypeId: String): Stream<ProtocolState> =
        transactionManager.stream { tx ->
            engineFacade.getCurrentStatesByProtoId(tx, ProtoId.parse(prototypeId))
        }

    override fun getAllProtocolStates(): Stream<ProtocolState> = transactionManager.stream { tx -> engineFacade.getAllCurrentStates(tx) }

    override val log: List<NPLMigrationLogEntry> get() = api.getLog()

    /**
     * Targets the last changeset by name, so an empty changeset list makes last() throw
     * NoSuchElementException; the result is always true.
     */
    override fun run(force: Boolean): Boolean {
        val results = runToInternal(definition.changesets.last().name, force)
        migrationContext.changeResults.addAll(results)
        return true
    }

    override fun runTo(
        version: String,
        force: Boolean,
    ): Boolean {
        // Results are appended rather than replaced, so a later runNPL sees the newest migration
        // across all runs.
        val results = runToInternal(version, force)
        migrationContext.changeResults.addAll(results)
        return true
    }

    override fun runNPL(sourcePath: Path) =
        runNPL(
            sourcePath.name,
            Source.create(sourcePath),
        )

    override fun runNPL(
        name: String,
        @Language("NPL") snippet: String,
    ) = runNPL(
        name,
        Source.create(snippet),
    )

    /**
     * Restores the scripts first, then closes the audit only if it is still open, clears the
     * shared context, commits the log store and finally runs the configured teardown.
     */
    override fun close() {
        restoreKotlinScript()
        if (api.state != NPLMigrationLogState.CLOSED) {
            api.closeAudit(true)
        }
        migrationContext.reset()
        logStore.commit()
        tearDown()
    }

    private fun runToInternal(
        version: String,
        force: Boolean,
    ): List<ChangeDefinitionRunner.ChangeDefinitionRunnerResult> =
        transactionManager.run { tx ->
            val changeSets = definition.changesets
            // first throws NoSuchElementException if no changeset has this name; with changesets
            // [a, b, c] and version "b", index 1 gives subList(0, 2) = [a, b].
            val lastToBeRun = changeSets.first { it.name == version }
            val lastToBeRunIndex = changeSets.indexOf(lastToBeRun)
            val cutChangeSets = changeSets.subList(0, lastToBeRunIndex + 1)
            // A trimmed definition is built on each call, so every run starts from the first
            // changeset up to the target within one transaction.
            val cutDefinition = ChangeDefinition(systemUnderAudit, cutChangeSets)
            val runnerResults = getRunner(cutDefinition).run(tx, force)
            api.printLog(false)
            runnerResults
        }

    private fun runNPL(
        name: String,
        testSource: Source,
    ) {
        // Fails unless some earlier run produced a ChangeMigrationResult with user-defined
        // entries.
        val lastNplChange =
            migrationContext.lastChangeResultWithUserDefinedEntries
                ?: throw IllegalStateException("No source code changes detected. `runNPL` should be executed only after source is loaded or migrated.")
        // The cast holds because lastChangeResultWithUserDefinedEntries only returns results whose
        // changeResult is a ChangeMigrationResult.
        val lastNplChangeResult = (lastNplChange.changeResult as ChangeMigrationResult)
        val currentTag =
            lastNplChangeResult.tag ?: throw IllegalStateException(
                "No tag could be detected. `runNPL` should be executed only after source is loaded or migrated.",
            )
        // The compiler configuration is tied to the tag of that migration, so tests compile
        // against the sources it loaded.
        val compilerConfiguration = MigrationTestSourceLoader.compilerConfiguration(currentTag, configuration.nplContribConfiguration)
        val entries = lastNplChangeResult.migrationSuccess.entries
        val listener = NplMigrationTestListener()
        // Tests run with the migration's entries and the shared kernel, and keep protocol states
        // through the context below.
        TestExecutor.run(
            listener,
            name,
            listOf(testSource),
            compilerConfiguration,
            entries,
            kernel,
            context,
        )
        (listener.compilationExceptions + listener.testExceptions).forEach {
            throw it
        }
    }

    /**
     * Each access builds a new object, but both lambdas read and write the same migrationContext
     * map, so stored states persist across runNPL calls until close.
     */
    private val context: TestValue.Context
        get() =
            object : TestValue.Context {
                override val storeProtocols: (String, ProtocolState) -> Boolean = { key, value ->
                    migrationContext.testProtocolStates[key] = value
                    true
                }
                override val readAllProtocols: () -> Map<String, ProtocolState> = { migrationContext.testProtocolStates.toMap() }
            }

    private fun getRunner(changeDefinition: ChangeDefinition): ChangeDefinitionRunner {
        // The bundle is resolved again from the migration home for every runner.
        val bundle = VFS.getManager().resolveFile(migrationHome.path)
        return ChangeDefinitionRunner(
            changeDefinition,
            bundle,
            DefaultMigrationExecutor(
                engineFacade,
                NPLMigrator(bundle, this.migrator),
                api,
            ),
            configuration.party,
            configuration.runOnly,
            true,
        )
    }

    // Backs up the kotlin scripts and points their system-under-audit path segments to the configured one
    private fun updateKotlinScript() {
        // Does nothing when no system-under-audit name is known or there is no kotlin-script
        // folder.
        if (systemUnderAudit.isNotBlank() && kotlinScript.exists()) {
            // Removes an old backup first so files from an earlier run do not survive in the new
            // copy.
            kotlinScriptBackup.deleteRecursively()
            kotlinScript.copyRecursively(kotlinScriptBackup, overwrite = true)
            // Matches the definition's name only right after a slash and when "?/" follows later
            // on the same line; with "orders" and a configured "orders-test", "/orders/x?/"
            // becomes "/orders-test/x?/".
            val suaRegex = "(?<=/)(${definition.systemUnderAudit})(?=.*?\\?/)".toRegex()
            kotlinScript.walk().filter { it.isFile }.forEach { file ->
                file.writeText(file.readText().replace(suaRegex, systemUnderAudit))
            }
        }
    }

    /**
     * Same guard as updateKotlinScript; it drops the rewritten folder, copies the backup back and
     * then deletes the backup.
     */
    private fun restoreKotlinScript() {
        if (systemUnderAudit.isNotBlank() && kotlinScript.exists()) {
            kotlinScript.deleteRecursively()
            kotlinScriptBackup.copyRecursively(kotlinScript, overwrite = true)
            kotlinScriptBackup.deleteRecursively()
        }
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * State shared between migration runs and NPL tests; reset clears both collections in place.
     */
    data class MigrationTesterContext(
        val changeResults: MutableList<ChangeDefinitionRunner.ChangeDefinitionRunnerResult> = mutableListOf(),
        val testProtocolStates: MutableMap<String, ProtocolState> = mutableMapOf(),
    ) {
        fun reset() {
            changeResults.clear()
            testProtocolStates.clear()
        }

        /**
         * Scans from the end, so the most recent qualifying result wins; it is null when no result
         * has user-defined entries.
         */
        val lastChangeResultWithUserDefinedEntries: ChangeDefinitionRunner.ChangeDefinitionRunnerResult?
            get() =
                changeResults.lastOrNull {
                    val changeResult = it.changeResult
                    changeResult is ChangeMigrationResult && changeResult.hasUserDefinedEntries()
                }
    }
}
