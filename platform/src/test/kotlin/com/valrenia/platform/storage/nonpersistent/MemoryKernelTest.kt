/*
 * Tests the in-memory kernel through its transaction manager. Each test commits proposals for one
 * protocol, carrying states, commands, notifications, messages and tasks, then reads them back,
 * listens to them or deletes them. A proposal also maps protocol ids to the versions its command
 * expected, and the kernel refuses a commit whose expected version is stale. JUnit creates a new
 * instance for each test method, so every test starts with an empty kernel.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.SelectAction
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.runtime.ConcurrentModificationRuntimeErrorException
import com.valrenia.npl.lang.runtime.ImmutableFrame
import com.valrenia.platform.storage.DeleteResult
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.MessageChannel
import com.valrenia.platform.storage.Proposal
import com.valrenia.platform.storage.VersionedProtocolState
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MemoryKernelTest {
    private val kernel = MemoryKernel()
    private val tm = MemoryTransactionManager()

    /**
     * A fixed creation time, so states built twice compare equal.
     */
    private val t0 = Instant.parse("2024-01-01T00:00:00Z")
    private val id = ProtocolId(UUID.randomUUID())
    private val protoId = ProtoId.parse("/demo-1.0?/demo/Iou")
    private val alice = Claims(mapOf("party" to setOf("alice")))
    private val bob = Claims(mapOf("party" to setOf("bob")))

    /**
     * Builds a state of the same protocol at any version. Its frame names the issuer party, and
     * only the issuer's claims read it back in the first test.
     */
    private fun state(version: Long, created: Instant = t0) =
        ProtocolState(
            id,
            ProtocolValue(id, ProtoRef(protoId), ImmutableFrame(mapOf("issuer" to PartyValue("alice"), "state" to StateValue("unpaid")))),
            created,
            version = version,
        )

    /**
     * Selects the pay action on the protocol as of the given version.
     */
    private fun command(version: Long, created: Instant = t0) =
        SelectAction(created, listOf(Agent("alice")), id, version, "pay", emptyList())

    private fun notification(name: String) = Notification(id, ProtoId.parse("/demo-1.0?/demo/$name"), listOf(Agent("alice")), t0, emptyList())

    /**
     * Wraps one command and one resulting state. given maps protocol ids to the version the
     * command expected, and is empty by default, as for a protocol's first commit.
     */
    private fun proposal(
        command: Command,
        state: ProtocolState,
        given: Map<ProtocolId, Long> = emptyMap(),
        notifications: List<Notification> = emptyList(),
        messages: List<Message> = emptyList(),
        amqpMessages: List<Notification> = emptyList(),
        tasks: List<Task> = emptyList(),
    ) = Proposal(command, command.created, listOf(state), notifications, messages, amqpMessages, tasks, emptySet(), given)

    @Test
    fun `a committed proposal reads back for the parties only, and a stale version is refused`() {
        val cmd = command(0)
        val task = Task(UUID.randomUUID(), id, "expire", t0.plusSeconds(60))
        // The commit reports each written state with its new version.
        val result = tm.run { kernel.commit(it, proposal(cmd, state(1), notifications = listOf(notification("Paid")), tasks = listOf(task))) }
        assertEquals(setOf(VersionedProtocolState(id, 1)), result.states)

        tm.read { tx ->
            assertEquals(state(1), kernel.getState(tx, id, alice))
            // The other party's claims see neither the state, nor the command, nor the
            // notification.
            assertNull(kernel.getState(tx, id, bob))
            assertEquals(cmd, kernel.getCommand(tx, cmd.id, alice))
            assertNull(kernel.getCommand(tx, cmd.id, bob))
            assertEquals(listOf(notification("Paid")), kernel.getNotificationsFromSequence(tx, 0, alice).toList().map { it.value })
            assertEquals(emptyList(), kernel.getNotificationsFromSequence(tx, 0, bob).toList())
            assertEquals(listOf(task), kernel.getTasks(tx).toList().map { it.value })
            assertEquals(listOf(state(1)), kernel.getStatesBy(tx, protoId = protoId, claims = alice).toList())
        }

        // Expecting version 0 while version 1 is stored is stale, so the commit fails. Expecting 1
        // then succeeds and stores version 2.
        assertFailsWith<ConcurrentModificationRuntimeErrorException> {
            tm.run { kernel.commit(it, proposal(command(0), state(2), given = mapOf(id to 0L))) }
        }
        tm.run { kernel.commit(it, proposal(command(1), state(2), given = mapOf(id to 1L))) }
        assertEquals(2, tm.read { kernel.getState(it, id, null) }?.version)
    }

    @Test
    fun `the listener emits each commit on its channel, and a resumed read starts after it`() {
        val received = mutableListOf<ListenerMessage>()
        // Subscribes to five listener fluxes, and each of the five committed items must reach
        // exactly one of them.
        with(kernel.listener) { listOf(commands, states, notifications, taskStateChanges, notifyMessages) }
            .forEach { flux -> flux.subscribe { received += it } }

        val cmd = command(0)
        val task = Task(UUID.randomUUID(), id, "expire", t0)
        val paid = notification("Paid")
        tm.run { kernel.commit(it, proposal(cmd, state(1), notifications = listOf(paid), messages = listOf(Message(paid)), tasks = listOf(task))) }

        assertEquals(
            setOf(MessageChannel.COMMANDS, MessageChannel.STATES, MessageChannel.NOTIFICATIONS, MessageChannel.TASK_STATE_CHANGES, MessageChannel.MESSAGES),
            received.map { (it as ListenerMessage.Item).channel }.toSet(),
        )
        assertEquals(5, received.size)
        val commandSequence = received.filterIsInstance<ListenerMessage.Item>().single { it.channel == MessageChannel.COMMANDS }.sequence
        tm.read { tx ->
            assertEquals(listOf(cmd), kernel.getCommandsBySequences(tx, listOf(commandSequence), null).map { it.value })
            // Reading from a sequence is exclusive: starting one below the command's sequence
            // returns it, and starting at its own sequence returns nothing.
            assertEquals(listOf(cmd), kernel.getCommandsFromSequence(tx, commandSequence - 1, null).toList().map { it.value })
            assertEquals(emptyList(), kernel.getCommandsFromSequence(tx, commandSequence, null).toList())
        }
    }

    @Test
    fun `tasks committed on two threads are both announced, and an unchanged task keeps the sequence that announced it`() {
        // The latch lets the main thread commit while the first thread's emission is still inside
        // the subscriber, which sleeps 200 ms to hold it there.
        val emitting = CountDownLatch(1)
        val received = Collections.synchronizedList(mutableListOf<Long>())
        kernel.listener.taskStateChanges.subscribe {
            received += (it as ListenerMessage.Item).sequence
            emitting.countDown()
            Thread.sleep(200)
        }
        val task = Task(UUID.randomUUID(), id, "expire", t0)
        val first = thread { tm.run { kernel.commit(it, proposal(command(0), state(1), tasks = listOf(task))) } }
        emitting.await()
        // A second task announcement made during the first emission must still arrive, giving two
        // sequences.
        tm.run { kernel.reEmitTask(it, Task(UUID.randomUUID(), id, "remind", t0)) }
        first.join()
        assertEquals(2, received.size)

        // Commits the same task, unchanged, with the next version, so the sequence that first
        // announced it must still resolve to it.
        tm.run { kernel.commit(it, proposal(command(1), state(2), given = mapOf(id to 1L), tasks = listOf(task))) }
        assertEquals(task, tm.read { kernel.getTask(it, received.first()) })
    }

    @Test
    fun `a read-only or rolled-back transaction leaves nothing`() {
        val received = mutableListOf<ListenerMessage>()
        kernel.listener.states.subscribe { received += it }

        // Committing in a read-only transaction throws.
        assertFails { tm.read { kernel.commit(it, proposal(command(0), state(1))) } }
        tm.begin(false).let { tx ->
            kernel.commit(tx, proposal(command(0), state(1)))
            tx.rollback()
        }
        // dryRun runs the block and then discards its writes, as the checks below show for both
        // the kernel and the deployment metadata.
        tm.dryRun { kernel.commit(it, proposal(command(0), state(1))) }
        val management = MemoryKernelManagement(kernel.stores)
        tm.run { management.insertDeploymentMetadata(it, "alice", null, "first", null) }
        tm.dryRun { management.insertDeploymentMetadata(it, "alice", null, "rolled back", null) }

        assertEquals(listOf("first"), tm.read { tx -> management.getAllDeploymentMetadata(tx, "alice").map { it.gitCommit } })
        tm.read { tx ->
            assertNull(kernel.getState(tx, id, null))
            assertEquals(emptyList(), kernel.getCommandsFromSequence(tx, 0, null).toList())
            assertEquals(emptyList(), kernel.getHistoricalStatesFromSequence(tx, 0, null).toList())
        }
        // None of the discarded commits emitted a state.
        assertEquals(emptyList(), received)
    }

    @Test
    fun `the AMQP outbox hands out a batch and forgets a deleted message`() {
        val notifications = listOf(notification("First"), notification("Second"), notification("Third"))
        tm.run { kernel.commit(it, proposal(command(0), state(1), amqpMessages = notifications)) }

        // A batch of 2 out of 3 returns the first two messages in commit order.
        val batch = tm.run { kernel.getNextAmqpMessageBatch(it, 2) }
        assertEquals(2, batch.size)
        assertTrue(batch.all { it.payload.contains(id.toString()) }, batch.toString())
        assertTrue(batch[0].payload.contains("First") && batch[1].payload.contains("Second"), batch.toString())

        tm.run { kernel.deleteAmqpMessage(it, batch[0].id) }
        // Taking a batch does not remove messages: after deleting the first, the second and third
        // come back, with the second first.
        val rest = tm.run { kernel.getNextAmqpMessageBatch(it, 10) }
        assertEquals(listOf(batch[1].id), rest.take(1).map { it.id })
        assertEquals(2, rest.size)
        assertTrue(rest.none { it.id == batch[0].id })
    }

    @Test
    fun `historical states in a time range are deleted and counted, the current one stays`() {
        (1L..3L).forEach { v ->
            val at = t0.plus(v, ChronoUnit.HOURS)
            // Each version is created one hour after the previous one, and every commit after the
            // first expects the previous version.
            tm.run { kernel.commit(it, proposal(command(v - 1, at), state(v, at), given = if (v > 1) mapOf(id to v - 1) else emptyMap())) }
        }

        // Both calls report the same count, and afterwards only version 3, the current state,
        // remains in history.
        val fromFirst = tm.run { kernel.deleteHistoricalProtocolStates(it, id, t0.plus(1, ChronoUnit.HOURS), null) }
        assertEquals(DeleteResult(0, 1, 0), fromFirst)
        assertEquals(DeleteResult(0, 1, 0), tm.run { kernel.deleteHistoricalProtocolStates(it, id, null, null) })
        assertEquals(listOf(3L), tm.read { tx -> kernel.getHistoricalStatesBy(tx, protocolId = id, claims = null).toList().map { it.state.version } })
        assertEquals(3, tm.read { kernel.getState(it, id, null) }?.version)
    }

    @Test
    fun `truncating the user tables empties the kernel`() {
        // Truncation must clear states, commands and the AMQP outbox alike.
        tm.run { kernel.commit(it, proposal(command(0), state(1), amqpMessages = listOf(notification("Paid")))) }
        tm.run { MemoryKernelManagement(kernel.stores).truncateUserTables(it) }
        tm.read { tx ->
            assertNull(kernel.getState(tx, id, null))
            assertEquals(emptyList(), kernel.getCommandsFromSequence(tx, 0, null).toList())
            assertEquals(emptyList(), kernel.getNextAmqpMessageBatch(tx, 10))
        }
    }
}
