package com.valrenia.platform.client.history

import com.fasterxml.jackson.databind.node.ObjectNode
import com.valrenia.platform.api.models.ApiHistoryAgent
import com.valrenia.platform.api.models.ApiHistoryCommand
import com.valrenia.platform.api.models.ApiHistoryProtocolState
import com.valrenia.platform.client.history.values.ClientHistoryCommandType
import com.valrenia.platform.client.history.values.ClientHistoryDeleteResult
import com.valrenia.platform.json.mapper.Marshal
import com.valrenia.platform.stubs.history.HistoryServer
import java.time.ZonedDateTime
import java.util.UUID
import kotlin.streams.toList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Readiness, historical states and their anonymization, against the history service stand-in. */
class HistoryClientsTest {
    private val start = ZonedDateTime.parse("2024-03-01T10:00:00+01:00[Europe/Zurich]")

    /**
     * Each state's modified time is start plus version hours, and its command is CREATE for
     * version 1 and SELECT otherwise. The note holds non-ASCII text so the test can show it
     * survives the HTTP round trip.
     */
    private fun state(protocolId: UUID, version: Long): ObjectNode {
        val state =
            ApiHistoryProtocolState().apply {
                id = protocolId
                this.version = version
                protoId = "/shop/Order"
                created = start
                modified = start.plusHours(version)
                commandId = UUID.randomUUID()
                command =
                    ApiHistoryCommand().apply {
                        id = commandId
                        created = modified
                        commandType = if (version == 1L) ApiHistoryCommand.CommandTypeEnum.CREATE else ApiHistoryCommand.CommandTypeEnum.SELECT
                        agents = listOf(ApiHistoryAgent().apply { id = "alice"; party = "seller" })
                        data = mapOf("action" to "step$version")
                    }
                data = mapOf("amount" to version * 10, "note" to "Grüße")
            }
        // The state is passed to the server as a JSON tree built by the same mapper the clients
        // use.
        return Marshal.mapper.valueToTree(state)
    }

    @Test
    fun `states are streamed and anonymized through the history clients`() {
        val order = UUID.randomUUID()
        val other = UUID.randomUUID()
        HistoryServer(listOf(state(order, 3), state(order, 1), state(order, 2), state(other, 1))).use { server ->
            server.start(0)
            HistoryHttpClient(server.url()).use { assertTrue(it.ready()) }
            HistoryAdminHttpClient(server.url()).use { client ->
                val states = client.states(order).use { it.toList() }
                // Versions were given as 3, 1, 2, so this order comes from the server or client,
                // not from the input.
                assertEquals(listOf(1L, 2L, 3L), states.map { it.version })
                assertEquals(ClientHistoryCommandType.CREATE, states.first().command.commandType)
                assertEquals("Grüße", states.first().data["note"].asText())
                // With modified at start plus version hours, a from of start plus two hours keeps
                // versions 2 and 3.
                assertEquals(listOf(2L, 3L), client.states(order, from = start.plusHours(2)).use { it.toList() }.map { it.version })

                val until = start.plusHours(3)
                // The dry run must report the same result as the real run below, yet the following
                // count shows all three states still present.
                assertEquals(ClientHistoryDeleteResult(2, 2, 0), client.anonymizeHistoricalProtocolStates(order, until = until, dryRun = true))
                assertEquals(3, client.states(order).use { it.count() })
                assertEquals(ClientHistoryDeleteResult(2, 2, 0), client.anonymizeHistoricalProtocolStates(order, until = until))
                assertEquals(listOf(3L), client.states(order).use { it.toList() }.map { it.version })
                // The other protocol's single state is untouched by anonymizing the first.
                assertEquals(1, client.states(other).use { it.count() })
            }
        }
    }
}
