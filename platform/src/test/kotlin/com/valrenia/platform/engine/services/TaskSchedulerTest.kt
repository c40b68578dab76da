package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.ExecuteTasksCommand
import java.time.ZonedDateTime
import kotlin.streams.toList
import kotlin.test.Test
import kotlin.test.assertEquals

/** An obligation whose deadline passes is run by TaskScheduler, and the protocol becomes its otherwise state. */
class TaskSchedulerTest {
    @Test
    fun `a passed deadline moves the protocol to its otherwise state`() {
        val engine = TestEngine()
        TaskScheduler(engine.kernel, engine.kernel.listener, engine.transactionManager, engine.sessionConfiguration, engine.partyRules).start()

        val id = engine.iou(due = ZonedDateTime.now().plusSeconds(1))

        val deadline = System.currentTimeMillis() + 10_000
        fun state() = engine.read { engine.execution.getProtocolState(it, id, null, false) }.value.state.name
        while (state() == "unpaid" && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals("late", state())
        // The run is recorded as the obligation's party.
        val run = engine.read { engine.kernel.getCommandsBy(it, null, null, null, null).toList() }.filterIsInstance<ExecuteTasksCommand>().single()
        assertEquals(listOf(Agent("system", "issuer")), run.agents)
    }
}
