/*
 * Checks that both timed wrappers return their block's value, rethrow its exception, and record
 * one observation per call either way in the default Prometheus registry.
 */
package com.valrenia.platform.monitoring

import io.prometheus.client.CollectorRegistry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TimedOperationMetricTest {
    /**
     * Reads the _count sample of the series with exactly these label names and values, or null if
     * no such series exists.
     */
    private fun count(name: String, vararg labels: Pair<String, String>) = CollectorRegistry.defaultRegistry
        .getSampleValue("${name}_count", labels.map { it.first }.toTypedArray(), labels.map { it.second }.toTypedArray())

    @Test
    fun `a timed block is observed under its labels and its exception is rethrown`() {
        val metric = TimedOperationMetric("test_timed_seconds", "test", "interface", "operation", "url")
        assertEquals(42, metric("admin", "get") { 42 })
        // The url label is not passed in the call and is recorded as an empty string.
        assertEquals(1.0, count("test_timed_seconds", "interface" to "admin", "operation" to "get", "url" to ""))
        assertFailsWith<IllegalArgumentException> { metric("admin", "get") { throw IllegalArgumentException("boom") } }
        assertEquals(2.0, count("test_timed_seconds", "interface" to "admin", "operation" to "get", "url" to ""))
    }

    @Test
    fun `the older timed operation rethrows its block's exception too`() {
        val timed = TimedOperation("test_older_timed_seconds", "test", "call", "id")
        assertEquals("x", timed("create") { "x" })
        assertFailsWith<IllegalStateException> { timed("create") { error("boom") } }
        assertEquals(2.0, count("test_older_timed_seconds", "call" to "create", "id" to ""))
    }
}
