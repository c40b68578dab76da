/*
 * Runs the application HTTP client as alice against a fresh engine, covering the whole life of one
 * Iou. It starts from the sources of the deployment and goes on through two payments and reads by
 * id. It then replays the streams, queries current and archived states and changes access. The
 * test ends with the errors for a caller who is not a party and for an unknown id. engine.iou
 * creates an Iou of 100 with alice as issuer and bob as payee. The pay helper is the only path for
 * actions, so results chain from 100 down.
 */
package com.valrenia.platform.engine.application

import com.valrenia.platform.client.engine.AdminHttpClient
import com.valrenia.platform.client.engine.ApplicationHttpClient
import com.valrenia.platform.engine.values.ClientAgent
import com.valrenia.platform.engine.values.ClientException
import com.valrenia.platform.engine.values.ClientExternalOperationCommand
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientSelectCommand
import java.math.BigDecimal
import java.time.ZonedDateTime
import java.util.UUID
import kotlin.streams.toList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The application client against the engine, as the users of the sign-in stand-in. */
class ApplicationClientTest {
    private val engine = RunningEngine()
    private val app = ApplicationHttpClient(engine.url)
    /**
     * The provider is cached per name in RunningEngine, so it logs in once and is reused by every
     * call.
     */
    private val alice = engine.user("alice")

    @AfterTest
    fun stop() {
        app.close()
        engine.close()
    }

    /**
     * Without a version the action runs on the latest state. With one, selectAction targets that
     * version, so paying at version 1 yields version 2.
     */
    private fun pay(id: UUID, amount: Int, version: Long? = null) =
        listOf(ClientNumberValue(BigDecimal(amount))).let { if (version == null) app.selectAction(id, "pay", it, alice) else app.selectAction(id, version, "pay", it, alice) }

    @Test
    fun `sources, protocols, actions, access, reads and streams`() {
        assertTrue(app.ready())
        val id = engine.iou()
        // Taken after creation, so the from-filters below see only what the payments and the
        // access change produced.
        val afterCreate = ZonedDateTime.now()

        // The sources are listed by the command that deployed them, the first command.
        val deployedBy = AdminHttpClient(engine.url).use { it.commands(0).use { s -> s.findFirst().get() }.payload.id }
        // single() holds because the deployment carried one file; its value is the id used to
        // fetch the text.
        val fileId = app.listSources(deployedBy, alice).values.single()
        assertEquals(IOU, app.source(fileId, alice))

        // 100 minus 10 leaves 90.
        assertEquals(ClientNumberValue(BigDecimal(90)), pay(id, 10).result)
        val paid = pay(id, 20, version = 1)
        // 90 minus 20 leaves 70.
        assertEquals(ClientNumberValue(BigDecimal(70)), paid.result)
        assertEquals(2L, paid.resultingStates.single().version)

        assertIs<ClientSelectCommand>(app.getCommandById(paid.commandId, alice))
        assertEquals(2L, app.getProtocolStateById(id, alice).version)
        val metadata = app.getProtocolStateByIdWithMetadata(id, alice).metadata!!
        assertEquals(listOf("alice"), metadata.creatorUserIds)
        // created stems from the creation and modified from the later payments, hence strictly
        // after.
        assertTrue(metadata.modified.isAfter(metadata.created))

        // Resumed after the second of each, the streams give the third.
        val states = app.states(0, alice).use { it.limit(3).toList() }
        // From 0 the state stream carries versions 0, 1 and 2, one for the creation and one for
        // each payment.
        assertEquals(listOf(2L), app.states(states[1].sequence, alice).use { it.limit(1).toList() }.map { it.payload.version })
        val commands = app.commands(0, alice).use { it.limit(3).toList() }
        assertEquals(listOf(paid.commandId), app.commands(commands[1].sequence, alice).use { it.limit(1).toList() }.map { it.payload.id })
        // One Paid notification per payment, two in all.
        assertTrue(app.notifications(0, alice).use { it.limit(2).toList() }.all { it.payload.name.endsWith("/demo/Paid") })
        assertTrue(app.prototypes(0, alice).use { it.limit(1).toList() }.isNotEmpty())

        // The Iou prototype tagged with "v1", the tag engine.iou deploys under.
        val iou = prototypeId("v1", "/demo/Iou")
        assertEquals(listOf(id), app.currentProtocolStates(iou, authorizationProvider = alice).use { it.toList() }.map { it.id })
        // With 70 still owed, neither payment left the unpaid state, so the filter on "unpaid"
        // keeps the Iou.
        assertEquals(listOf(id), app.currentProtocolStatesWithMetadata(iou, currentState = "unpaid", authorizationProvider = alice).use { it.toList() }.map { it.metadata?.protocolId })
        // Each version has the time it was made.
        assertEquals(listOf(1L, 2L), app.currentArchivedProtocolStates(from = afterCreate, protocolId = id, authorizationProvider = alice).use { it.toList() }.map { it.version }.sorted())

        // Replaces the payee's claims with party carol, which drops bob.
        app.changeProtocolAccess(id, "payee", false, mapOf("party" to setOf("carol")), alice)
        val current = app.currentCommands("alice", from = afterCreate, authorizationProvider = alice).use { it.toList() }
        // The two payments and the access change. The payments are select commands, so the one
        // external operation command, made by alice as issuer, is the access change.
        assertEquals(3, current.size)
        assertEquals(listOf(ClientAgent("alice", "issuer")), current.filterIsInstance<ClientExternalOperationCommand>().single().agents)
        assertEquals(setOf("carol"), app.getProtocolStateById(id, alice).parties.getValue("payee").claims.getValue("party"))
        // bob is no party any more: the protocol is unknown to him.
        val unknown = assertFailsWith<ClientException.NoSuchItemException> { app.getProtocolStateById(id, engine.user("bob")) }
        // The exception carries the requested id as text.
        assertEquals(id.toString(), unknown.id)
        // A random id fails the same way as bob's lack of access did.
        assertFailsWith<ClientException.NoSuchItemException> { app.getProtocolStateById(UUID.randomUUID(), alice) }
    }
}
