/*
 * Checks the engine's streaming endpoints and metrics end to end. The first test shows that the
 * combined all() stream, resumed from the sequence of its last delivered package, gives exactly
 * the packages a fresh read would. The second runs stream clients that close after five packages
 * alongside state readers for five seconds and requires that no request fails. The third makes a
 * payment and a stream read, then checks the Prometheus output for the request timer and the
 * stream consumer gauge. The sequence extension reads the resume point off whichever package type
 * arrives.
 */
package com.valrenia.platform.engine.application

import com.valrenia.platform.client.engine.AdminHttpClient
import com.valrenia.platform.client.engine.ApplicationHttpClient
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientStreamCommand
import com.valrenia.platform.engine.values.ClientStreamNotification
import com.valrenia.platform.engine.values.ClientStreamPackage
import com.valrenia.platform.engine.values.ClientStreamProtocolState
import com.valrenia.platform.engine.values.ClientStreamPrototype
import java.math.BigDecimal
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.streams.toList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.HttpClients

/** Through the engine: all() resumes exactly, and clients that leave a stream touch no other response; and the metrics it serves. */
class StreamsClientTest {
    private val engine = RunningEngine()
    private val admin = AdminHttpClient(engine.url)

    @AfterTest
    fun stop() {
        admin.close()
        engine.close()
    }

    /**
     * Each stream package type carries its own sequence; any other type fails loudly rather than
     * resuming from a wrong place.
     */
    private val ClientStreamPackage.sequence
        get() = when (this) {
            is ClientStreamCommand -> sequence
            is ClientStreamNotification -> sequence
            is ClientStreamProtocolState -> sequence
            is ClientStreamPrototype -> sequence
            else -> error("No sequence in $this")
        }

    private fun pay(id: java.util.UUID) = ApplicationHttpClient(engine.url).use { it.selectAction(id, "pay", listOf(ClientNumberValue(BigDecimal(10))), engine.user("alice")) }

    @Test
    fun `all() resumed from the last id it delivered gives every later package once`() {
        val id = engine.iou()
        // The first three packages, read before the payment exists.
        val first = admin.all(0).use { it.limit(3).toList() }
        pay(id)

        // Up to the notification of the payment made meanwhile.
        val resumed = mutableListOf<ClientStreamPackage>()
        // The iterator blocks for new packages, and the loop ends at the first notification, the
        // Paid raised by the payment made after the first read.
        admin.all(first.last().sequence).use { stream -> stream.iterator().let { while (resumed.lastOrNull() !is ClientStreamNotification) resumed += it.next() } }
        // A fresh read of the same total length must equal the two parts joined, so resuming
        // neither skipped nor repeated a package.
        assertEquals(first + resumed, admin.all(0).use { it.limit(first.size + resumed.size.toLong()).toList() })
    }

    @Test
    fun `clients that leave a stream touch no other response`() {
        val id = engine.iou()
        val alice = engine.user("alice")
        // Every worker thread stops at this shared deadline, 5 seconds from now.
        val until = System.currentTimeMillis() + 5_000
        val broken = ConcurrentLinkedQueue<String>()
        // The 5 second socket timeout turns a hung response into a recorded failure instead of a
        // thread that never joins.
        fun http() = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(5_000).build()).build()
        // Repeats [call] on a new thread until the deadline, queuing the text of each failure
        // instead of stopping.
        fun repeat(call: () -> Unit) = thread { while (System.currentTimeMillis() < until) runCatching(call).onFailure { broken += it.toString() } }
        // limit(5) stops reading while the stream is still open, and use closes it, so each client
        // leaves mid-stream.
        val leaving = List(4) { AdminHttpClient(engine.url, http()).let { client -> repeat { client.all(0).use { it.limit(5).toList() } } } }
        val reading = List(4) { ApplicationHttpClient(engine.url, http()).let { client -> repeat { client.getProtocolStateById(id, alice) } } }
        (leaving + reading).forEach { it.join() }
        // An empty queue means no call on either side failed.
        assertEquals(emptyList(), broken.toList())
    }

    @Test
    fun `API calls are timed and served with the streams gauge at actuator prometheus`() {
        val id = engine.iou()
        pay(id)
        admin.all(0).use { it.limit(1).toList() }

        // The Prometheus scrape is plain text, so it is matched as a string.
        val metrics = URL("${engine.url}/actuator/prometheus").readText()
        // The selectAction timer is keyed by the route template, and its count must start with a
        // digit from 1 to 9, so at least one payment was timed.
        assertTrue(Regex("""api_request_duration_seconds_count\{interface="Engine",operation="selectAction",url="/api/engine/protocols/\{protocolId}/actions/\{action}",} [1-9]""").containsMatchIn(metrics), metrics)
        // The gauge labelled with stream "all" is present once the all() stream has been read.
        assertTrue("streams_concurrent_consumers_count{stream=\"all\",}" in metrics, metrics)
    }
}
