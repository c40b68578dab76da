/*
 * Runs protocol operations against an in-process TestEngine, each inside its own transaction
 * through engine.tx. The first test pays an Iou, refuses two bad calls and checks the stored
 * version and paid amount. The second test adds a party and an observer and anonymizes them. It
 * then deletes historical states in a date range. The third runs a task that has become due.
 * Version, slot values, party maps and the task's target state are read back through
 * getProtocolState to confirm each effect.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.runtime.AccessRuntimeErrorException
import com.valrenia.npl.lang.runtime.EvaluationException
import java.math.BigDecimal
import java.time.ZonedDateTime
import kotlin.streams.toList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Protocol operations through SynchronizedExecutionService(ApiEnforcing(Default)). */
class ExecutionServiceTest {
    private val engine = TestEngine()
    private val execution = engine.execution

    @Test
    fun `a matching party acts, another caller and a non-api action are refused`() {
        val id = engine.iou(amount = 100)

        // 100 minus 30 leaves 70.
        val left = engine.pay(id, 30)

        assertEquals(NumberValue(BigDecimal(70)), left.value)
        assertFailsWith<EvaluationException> {
            // mallory holds no party in the Iou, so evaluation rejects the action.
            engine.tx { execution.exerciseAction(it, agent("mallory"), protocolId = id, actionName = "pay", args = listOf(NumberValue(BigDecimal(1)))) }
        }
        // forgive is refused with an access error, not an evaluation error.
        assertFailsWith<AccessRuntimeErrorException> { engine.tx { execution.exerciseAction(it, agent("alice"), protocolId = id, actionName = "forgive") } }
        val state = engine.tx { execution.getProtocolState(it, id, agent("alice").claims, false) }
        // Only the one payment created a version; the two refused calls left none.
        assertEquals(1, state.version)
        // The paid slot holds the sum of all payments, here the single 30.
        assertEquals(NumberValue(BigDecimal(30)), state.value.frame.slots["paid"])
    }

    @Test
    fun `access changes, anonymization and deletion of historical states in a range`() {
        val id = engine.iou()

        // Returns true when the claims change.
        assertTrue(engine.tx { execution.changeProtocolAccess(it, agent("alice"), id, "payee", false, party("carol").claims) })
        // The same change again alters nothing and returns false.
        assertFalse(engine.tx { execution.changeProtocolAccess(it, agent("alice"), id, "payee", false, party("carol").claims) })
        // With the flag true the role is placed among the observers, as the read below shows for
        // auditor.
        assertTrue(engine.tx { execution.changeProtocolAccess(it, agent("alice"), id, "auditor", true, party("dave").claims) })
        // Returns true once the map has replaced "alice" with "anon" in the current state.
        assertTrue(engine.tx { execution.anonymize(it, id, listOf(MapValue(mapOf(TextValue("alice") to TextValue("anon"))))) })
        val state = engine.tx { execution.getProtocolState(it, id, null, false) }
        assertEquals(mapOf("issuer" to party("anon"), "payee" to party("carol")), state.value.parties())
        assertEquals(mapOf("auditor" to party("dave")), state.value.observers())

        val now = ZonedDateTime.now()
        // A range whose start lies after its end is rejected before anything is deleted.
        assertFailsWith<IllegalArgumentException> { engine.tx { execution.anonymizeHistoricalProtocolStates(it, id, now, now.minusDays(1)) } }
        // A window of one day either side of now covers every historical state made in this test.
        val deleted = engine.tx { execution.anonymizeHistoricalProtocolStates(it, id, now.minusDays(1), now.plusDays(1)) }
        assertTrue(deleted.deletedStates > 0)
        // Deleting history leaves the current state untouched.
        assertEquals(state, engine.tx { execution.getProtocolState(it, id, null, false) })
    }

    @Test
    fun `a due task runs once`() {
        // A due time one second in the past makes the task runnable at once.
        val id = engine.iou(due = ZonedDateTime.now().minusSeconds(1))
        // Creating the Iou scheduled exactly one task.
        val task = engine.tx { tx -> engine.kernel.getTasks(tx).use { it.toList() } }.single().value

        assertTrue(engine.tx { execution.runTask(it, task) })
        // The task already ran, so a second run does nothing and returns false.
        assertFalse(engine.tx { execution.runTask(it, task) })
        // Running the task moved the protocol into its late state.
        assertEquals("late", engine.tx { execution.getProtocolState(it, id, null, false) }.value.state.name)
    }
}
