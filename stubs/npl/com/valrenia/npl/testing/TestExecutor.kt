// Stands in for the maker's NPL engine: compiles NPL test sources and runs their @test functions.
package com.valrenia.npl.testing

import com.valrenia.npl.lang.CompilerConfiguration
import com.valrenia.npl.lang.EntryContainer
import com.valrenia.npl.lang.Loader
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.NopTestValueListener
import com.valrenia.npl.lang.Source
import com.valrenia.npl.lang.TestValue
import com.valrenia.npl.lang.runtime.Runtime
import com.valrenia.npl.lang.runtime.Session
import com.valrenia.npl.lang.runtime.plugin.PluginKernel
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import mu.KotlinLogging

/** Collects the failures of a test run instead of throwing them. */
class NplMigrationTestListener {
    val compilationExceptions = mutableListOf<Throwable>()
    val testExceptions = mutableListOf<Throwable>()
}

object TestExecutor {
    private val logger = KotlinLogging.logger {}

    /**
     * Compiles `sources` against `entries` and runs each `@test` function. Protocols the tests create
     * or change are not committed to the kernel: they are kept in `context`, and the next run sees them.
     */
    fun run(
        listener: NplMigrationTestListener,
        name: String,
        sources: List<Source>,
        config: CompilerConfiguration,
        entries: EntryContainer,
        kernel: PluginKernel,
        context: TestValue.Context,
    ) {
        val compiled = try {
            Loader(config, entries).loadPackages(sources).throwOnError()
        } catch (e: Exception) {
            listener.compilationExceptions += e
            return
        }
        val tx = MemoryTransaction(true)
        try {
            val session = Session(tx, kernel, MultiAgent.SYSTEM)
            context.readAllProtocols().values.forEach { session.addProtocolState(it) }
            val runtime = Runtime(session)
            compiled.tests.forEach { test ->
                logger.info { "$name: running ${test.name}" }
                try {
                    runtime.runTest(test, TestValue(NopTestValueListener))
                } catch (e: Exception) {
                    listener.testExceptions += e
                }
            }
            session.pendingStates().forEach { context.storeProtocols(it.id.toString(), it) }
        } finally {
            tx.rollback()
        }
    }
}
