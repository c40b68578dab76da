/*
 * Runs DSL migrations against an in-memory kernel. The first migration creates a version 1
 * protocol state. The second has no steps over a changed source and is refused. The third
 * transforms the stored state into the version 2 prototype. Each run opens its own transaction and
 * commits it only after the executor returns, so a refused run stores nothing.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class MigrationDslTest {
    private val kernel = MemoryKernel()

    private fun run(migration: Any, sourceBundle: SourceBundle): MigrationSuccess {
        val tx = MemoryTransaction()
        return MigrationExecutor(MigrationEnvironment(MemoryMigrationSession(tx, kernel, SessionConfiguration())))
            .run(listOf(migration as RunnableMigration), sourceBundle, null)
            .also { tx.commit() }
    }

    private fun states(protoId: String) = kernel.getStatesBy(MemoryTransaction(true), ProtoId.parse(protoId)).toList()

    @Test
    fun `a DSL migration turns stored version 1 states into version 2 states, and a change without one is refused`() {
        val created = run(
            migration("v1").createProtocols {
                createProtocol("/v1?/demo/Iou", listOf(PartyValue("alice"), PartyValue("bob")), listOf(NumberValue(BigDecimal.TEN)))
            },
            bundle(iouSource(), "v1"),
        )
        val stored = states("/v1?/demo/Iou").single()
        // The stats count created states per prototype id.
        assertEquals(mapOf("/v1?/demo/Iou" to 1), created.stats.created)

        // The source changes the version 1 protocol by adding a note field, but this migration has
        // no step for that prototype, so the executor refuses it.
        assertFailsWith<UnhandledPrototypesException> { run(migration("v1 again"), bundle(iouSource(fields = "var note: Text = \"\";"), "v1")) }

        run(
            migration("v2").transformProtocol("/v1?/demo/Iou", "/v2?/demo/Iou") {
                put("note") { createText("moved") }
                // Maps each old state name to a new one, because the version 2 source renames
                // unpaid to open and settled to closed.
                state("unpaid" to "open", "settled" to "closed")
            },
            bundle(iouSource(fields = "var note: Text = \"\";", initial = "open", states = "final state closed;"), "v2"),
        )

        assertTrue(states("/v1?/demo/Iou").isEmpty())
        val migrated = states("/v2?/demo/Iou").single()
        assertEquals(stored.id, migrated.id)
        // The migrated state keeps the protocol id and takes the next version, while the untouched
        // amount field and the parties carry over.
        assertEquals(stored.version + 1, migrated.version)
        assertEquals("open", migrated.value.state.name)
        assertEquals(TextValue("moved"), migrated.value.frame.load("note"))
        assertEquals(NumberValue(BigDecimal.TEN), migrated.value.frame.load("amount"))
        assertEquals(PartyValue("alice"), migrated.value.parties["issuer"])
    }
}
