/*
 * Builds migration bundles in a JUnit temp directory with NPLMigrationBundleBuilder and runs them
 * through EngineMigrationTester. Each bundle has a v1 Iou source, a v2 source that adds a note
 * field, a v2 script and a descriptor that loads v1 and migrates to v2. The tests check that a
 * transform carries a stored protocol over with note set. They also check that actions and NPL
 * test snippets run in the tester, and that a script named with its extension keeps its text. The
 * remaining checks are that a configured system under audit names the log entries, and that a
 * failing script surfaces its message and a FAILURE entry.
 */
package com.valrenia.platform.engine.testing

import com.valrenia.npl.lang.runtime.EvaluationException
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.runtime.plugin.PluginKernel
import com.valrenia.npl.migration.NPLMigrationResult
import com.valrenia.platform.engine.testing.utils.NPLMigrationBundleBuilder
import com.valrenia.platform.storage.nonpersistent.MemoryNPLMigrationLogStorage
import java.io.File
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

/**
 * fields is spliced in after paid, so iou() is the v1 protocol and v2 passes the extra note field.
 * pay adds to paid and settles in the same step.
 */
private fun iou(fields: String = "") =
    """
    struct Payment { amount: Number, note: Text };

    @api
    protocol[issuer, payee] Iou(var amount: Number) {
        var paid: Number = 0;
        $fields
        initial state unpaid;
        final state settled;

        @api permission[issuer] pay(x: Number) | unpaid {
            paid = paid + x;
            become settled;
        }
    };
    """.trimIndent()

/**
 * Two changesets: v1 loads the npl sources, and v2 migrates them with the script named v2.
 */
private val descriptor =
    """
    systemUnderAudit: demo
    changesets:
      - name: v1
        changes:
          - nplLoad: { dir: [npl] }
      - name: v2
        changes:
          - migrate: { dir: [npl], scripts: [v2] }
    """.trimIndent()

/** A migration bundle built with NPLMigrationBundleBuilder runs in memory through EngineMigrationTester. */
class EngineMigrationTesterTest {
    // JUnit gives each test a fresh directory, and the builder writes the bundle under it.
    @TempDir
    lateinit var tmp: File

    // Every bundle carries both versions of iou, so only the script text and, optionally, the yaml
    // differ between tests.
    private fun bundle(script: String, yaml: String = descriptor) =
        NPLMigrationBundleBuilder(tmp)
            .addNPLSource("v1", "iou") { iou() }
            .addNPLSource("v2", "iou") { iou("var note: Text = \"\";") }
            .addScript("v2") { script }
            .build { yaml }

    @Test
    fun `a bundle migrates stored protocols, the tester acts on protocols and runs NPL tests`() {
        // The transform maps the v1 Iou prototype to the v2 one and sets the new note field to
        // "migrated". Prototype names take the form demo-v1, the system under audit joined to the
        // changeset.
        val home = bundle("""migration("v2").transformProtocol("/demo-v1?/npl/Iou", "/demo-v2?/npl/Iou") { put("note") { createText("migrated") } }""")
        EngineMigrationTester(home, MigrationInMemoryTestConfiguration()).use { tester ->
            tester.runTo("v1")
            val alice = PartyValue("alice")
            // The Iou is created with amount 100, and alice and bob fill issuer and payee in
            // order.
            val old = tester.create("/demo-v1?/npl/Iou", listOf(NumberValue(BigDecimal(100))), listOf(alice, PartyValue("bob")))
            // This runs the remaining changeset, v2.
            tester.run()

            val migrated = tester.getCurrentProtocolStates("/demo-v2?/npl/Iou").toList().single()
            // The migration keeps the protocol's id.
            assertEquals(old.id, migrated.id)
            assertEquals(TextValue("migrated"), migrated.value.frame.load("note"))
            // Fields the transform does not touch keep their values.
            assertEquals(NumberValue(BigDecimal(100)), migrated.value.frame.load("amount"))
            // There is one log entry per change, named changeset/index-kind, and both succeeded.
            assertEquals(
                listOf("v1/1-NplLoad" to NPLMigrationResult.SUCCESS, "v2/1-Migrate" to NPLMigrationResult.SUCCESS),
                tester.log.map { it.changeId to it.executionResult },
            )

            val created = tester.create("/demo-v2?/npl/Iou", listOf(NumberValue(BigDecimal(50))), listOf(alice, PartyValue("bob")))
            // Alice, the issuer, pays 30 on a new v2 Iou.
            tester.selectAction(created.id, "pay", listOf(NumberValue(BigDecimal(30))), alice)
            val paid = tester.getProtocolStateById(created.id)!!
            assertEquals("settled", paid.value.state.name)
            // compareTo is used because BigDecimal equals also compares scale.
            assertEquals(0, BigDecimal(30).compareTo((paid.value.frame.load("paid") as NumberValue).value))

            // A @test function that checks a Payment's amount against expected, so 5 holds.
            val snippet = { expected: Int -> "@test function payment(test: Test) -> { var p = Payment(amount = 5, note = \"x\"); test.assertEquals($expected, p.amount); }" }
            tester.runNPL("holds", snippet(5))
            // With 6 the assertion fails, and the failure surfaces as an EvaluationException.
            assertFailsWith<EvaluationException> { tester.runNPL("fails", snippet(6)) }
        }
    }

    @Test
    fun `a script named with its extension in the yaml keeps its text, a configured system under audit names the audit log`() {
        // The yaml names the script v2.kts. The check below shows the builder writes the script
        // text to kotlin-script/v2.kts.
        val home = bundle("error(\"the script broke\")", descriptor.replace("scripts: [v2]", "scripts: [v2.kts]"))
        assertEquals(true, File(home, "kotlin-script/v2.kts").readText().contains("the script broke"))

        // An in-memory log store is kept outside the tester, so its entries can be read after the
        // tester closes.
        val store = MemoryNPLMigrationLogStorage()
        val memory = MigrationInMemoryTestConfiguration()
        val configuration =
            object : MigrationTestConfiguration(memory.party, "audit", "") {
                override fun logStore() = store
                override fun migrator(kernel: PluginKernel) = memory.migrator(kernel)
                override fun transactionManager() = memory.transactionManager()
                override fun facade(kernel: PluginKernel) = memory.facade(kernel)
                override fun tearDown() = memory.tearDown()
            }
        // Running only v1 is enough to write a log entry.
        EngineMigrationTester(home, configuration).use { it.runTo("v1") }
        // Every entry carries the configured "audit", not the descriptor's demo.
        assertEquals(setOf("audit"), store.selectAll().map { it.systemUnderAudit }.toSet())
    }

    @Test
    fun `a bundle whose script fails reports the failure`() {
        val home = bundle("""error("the script broke")""")
        EngineMigrationTester(home, MigrationInMemoryTestConfiguration()).use { tester ->
            val failure = assertFailsWith<Exception> { tester.run() }
            // The script's message can sit in a wrapped cause, so the whole cause chain is
            // searched. The failure's toString becomes the assertion message.
            assertEquals(true, generateSequence<Throwable>(failure) { it.cause }.any { it.message.orEmpty().contains("the script broke") }, failure.toString())
            // v1 succeeded before the v2 script failed, and the failed change is logged too.
            assertEquals(listOf(NPLMigrationResult.SUCCESS, NPLMigrationResult.FAILURE), tester.log.map { it.executionResult })
        }
    }
}
