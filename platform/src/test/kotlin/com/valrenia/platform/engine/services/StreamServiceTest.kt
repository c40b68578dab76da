/*
 * Checks StreamServiceImpl against a TestEngine. Streams for protos, commands, notifications and
 * states yield the items that a payment commit produced. A command stream given a last event id
 * replays only the commands after that id. Cancelling a fused flux releases its live sink. Current
 * reads filter by state, user and party claims.
 */
package com.valrenia.platform.engine.services

import com.valrenia.platform.api.models.ApiMigrateCommand
import com.valrenia.platform.api.models.ApiSelectCommand
import com.valrenia.platform.engine.services.config.StreamsConfiguration
import com.valrenia.platform.storage.ListenerMessage
import java.time.Duration
import java.util.stream.Stream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import reactor.core.publisher.Sinks

/** The streams deliver what a commit produced and resume after a last event id; current reads filter. */
class StreamServiceTest {
    private val engine = TestEngine()
    /**
     * InfiniteFluxManager is built from StreamsConfiguration(10, 20 ms) over the engine's
     * transaction manager. The cancellation test builds a second one the same way.
     */
    private val streams =
        StreamServiceImpl(
            engine.kernel,
            engine.kernel.listener,
            InfiniteFluxManager(StreamsConfiguration(10, Duration.ofMillis(20)), engine.transactionManager),
        )
    /**
     * This is the upper bound for every blocking wait below. A stream that never emits makes
     * blockFirst fail instead of hanging the test.
     */
    private val timeout = Duration.ofSeconds(5)

    @Test
    fun `live items of a commit arrive and a stream resumes after a last event id`() {
        val protos = streams.protos()
        val id = engine.iou()
        // Commands are read with bob's claims; notifications and states are read with null claims.
        val commands = streams.commands(claims = agent("bob").claims)
        val notifications = streams.notifications(claims = null)
        val states = streams.states(claims = null)

        // This first payment commits a command, a Paid notification and the Iou's state at version
        // 1, which the four reads below take in turn.
        engine.pay(id, 10)

        // The proto stream can carry other prototypes, so the Iou is picked out by the suffix of
        // its name.
        assertNotNull(protos.filter { it.prototype.name.endsWith("/demo/Iou") }.blockFirst(timeout))
        val paid = commands.blockFirst(timeout)!!
        assertIs<ApiSelectCommand>(paid.command)
        assertEquals(protoId("v1", "/demo/Paid").toString(), notifications.blockFirst(timeout)!!.notification.name)
        // Version 1 is the state after one payment. The third test shows that the creation state
        // is version 0.
        assertEquals(1L, states.blockFirst(timeout)!!.payload.version)

        engine.pay(id, 20)
        // Starting from id 0 replays the command history. take(3) keeps its first three commands,
        // and the first of them is a migrate command.
        val all = streams.commands(0, null).take(3).collectList().block(timeout)!!
        assertIs<ApiMigrateCommand>(all[0].command)
        // Resuming after the first item's id gives exactly the remaining two, so the last event id
        // itself is not sent again.
        assertEquals(all.drop(1), streams.commands(all[0].id, null).take(2).collectList().block(timeout))
        // This is the same check one step later: after the second id, only the third command
        // remains.
        assertEquals(all.drop(2), streams.commands(all[1].id, null).take(1).collectList().block(timeout))
    }

    @Test
    fun `a cancelled stream lets go of the live feed`() {
        // A direct best-effort multicast sink reports its live subscriber count, which is what the
        // final assertion reads.
        val live = Sinks.many().multicast().directBestEffort<ListenerMessage>()
        val manager = InfiniteFluxManager(StreamsConfiguration(10, Duration.ofMillis(20)), engine.transactionManager)
        // This fuses the live flux with callbacks that supply nothing stored, then subscribes and
        // disposes at once.
        manager.fuse<Any>(live.asFlux(), { _, _ -> emptyList() }, { _, _ -> Stream.empty() }, null).subscribe().dispose()
        // Zero subscribers shows that disposing the fused flux cancelled its subscription to the
        // sink.
        assertEquals(0, live.currentSubscriberCount())
    }

    @Test
    fun `current states, commands and archived states are filtered`() {
        val id = engine.iou()
        engine.pay(id, 10)
        val iou = protoId("v1", "/demo/Iou")

        engine.tx { tx ->
            fun states(state: String?, who: String) =
                streams.getCurrentProtocolStates(tx, iou, currentState = state, metadata = false, claims = agent(who).claims).collectList().block()!!
            // Bob holds the payee party, so he sees the Iou in state unpaid. No Iou is settled.
            // Mallory is in neither party and sees nothing, even with no state filter.
            assertEquals(listOf(id.uuid), states("unpaid", "bob").map { it.id })
            assertEquals(emptyList(), states("settled", "bob"))
            assertEquals(emptyList(), states(null, "mallory"))
            // After one payment, alice has two commands and bob has none, so commands are filtered
            // by the user who issued them.
            assertEquals(2, streams.getCurrentCommands(tx, userId = "alice", claims = null).count().block())
            assertEquals(0, streams.getCurrentCommands(tx, userId = "bob", claims = null).count().block())
            // Versions 0 and 1 are both archived. The order is not relied on, hence the sort.
            assertEquals(listOf(0L, 1L), streams.getCurrentArchivedStates(tx, protocolId = id, claims = null).map { it.version }.collectList().block()!!.sorted())
            // With mallory's claims, none of the Iou's archived states are returned.
            assertEquals(0, streams.getCurrentArchivedStates(tx, protocolId = id, claims = agent("mallory").claims).count().block())
        }
    }
}
