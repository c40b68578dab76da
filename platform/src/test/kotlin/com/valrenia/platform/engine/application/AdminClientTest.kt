/*
 * Drives one Iou through the admin HTTP client against a freshly started engine. RunningEngine
 * deploys and creates the protocol, and the application client pays it once as alice. The admin
 * client then reads that command and state back and replays the command, state and notification
 * streams from sequence 0. It then anonymizes the protocol, trims its history and clears the
 * engine cache. The engine and sign-in server start in the field initializers, and @AfterTest
 * closes the client before the engine it talks to.
 */
package com.valrenia.platform.engine.application

import com.valrenia.platform.client.engine.AdminHttpClient
import com.valrenia.platform.client.engine.ApplicationHttpClient
import com.valrenia.platform.engine.values.ClientAgent
import com.valrenia.platform.engine.values.ClientAnonymizeCommand
import com.valrenia.platform.engine.values.ClientMapValue
import com.valrenia.platform.engine.values.ClientMigrateCommand
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientSelectCommand
import com.valrenia.platform.engine.values.ClientTextValue
import java.math.BigDecimal
import kotlin.streams.toList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The admin client against the engine: command, state, streams, current states, anonymize, delete history, clear caches. */
class AdminClientTest {
    private val engine = RunningEngine()
    private val admin = AdminHttpClient(engine.url)

    @AfterTest
    fun stop() {
        admin.close()
        engine.close()
    }

    @Test
    fun `admin reads, streams, anonymizes and clears`() {
        val id = engine.iou()
        val paid = ApplicationHttpClient(engine.url).use { it.selectAction(id, "pay", listOf(ClientNumberValue(BigDecimal(10))), engine.user("alice")) }

        assertIs<ClientSelectCommand>(admin.getCommand(paid.commandId))
        // Creation yields version 0 and the single payment version 1, as the state stream below
        // also shows.
        assertEquals(1L, admin.getProtocolState(id).version)

        // Every command reads back, the deployment first.
        val commands = admin.commands(0).use { it.limit(3).toList() }
        // Index 0 is the deployment and index 2 the payment, so the creation command sits at index
        // 1.
        assertIs<ClientMigrateCommand>(commands[0].payload)
        assertEquals(paid.commandId, commands[2].payload.id)
        // Two packages are enough to cover the created state (0) and the paid one (1).
        assertEquals(listOf(0L, 1L), admin.states(0).use { it.limit(2).toList() }.map { it.payload.version })
        // The name ends with the prototype path of the Paid notification that the payment raised.
        assertTrue(admin.notifications(0).use { it.limit(1).toList() }.single().payload.name.endsWith("/demo/Paid"))
        assertEquals(listOf(id), admin.getCurrentProtocolStates(protocolIds = listOf(id)).use { it.toList() }.map { it.id })

        // Each map entry swaps a value for its replacement, here "alice" for "anon", in the
        // current state.
        admin.anonymize(id, listOf(ClientMapValue(linkedMapOf(ClientTextValue("alice") to ClientTextValue("anon")))))
        assertEquals(setOf("anon"), admin.getProtocolState(id).parties.getValue("issuer").claims.getValue("party"))
        // Resuming from the payment's sequence skips it, so the first package returned is the
        // anonymization itself.
        val anonymized = admin.commands(commands[2].sequence).use { it.findFirst().get() }.payload
        assertIs<ClientAnonymizeCommand>(anonymized)
        assertEquals(listOf(ClientAgent("system", "system")), anonymized.agents)

        // A dry run only counts what would go; null bounds place no limit on the range.
        val dryRun = admin.anonymizeHistoricalProtocolStates(id, null, null, dryRun = true)
        assertTrue(dryRun.deletedProtocolStates > 0)
        // The real run reports exactly what the dry run predicted.
        assertEquals(dryRun, admin.anonymizeHistoricalProtocolStates(id, null, null))
        // A second dry run finds nothing left, which proves the real run deleted.
        assertEquals(0, admin.anonymizeHistoricalProtocolStates(id, null, null, dryRun = true).deletedProtocolStates)

        // Only checked to complete without an exception.
        admin.clearEngineCache()
    }
}
