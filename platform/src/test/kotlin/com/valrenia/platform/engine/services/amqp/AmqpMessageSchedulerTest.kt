/*
 * Starts an embedded Artemis broker with one AMQP acceptor on a free local port and tests the AMQP
 * publishing path against it. The first test shows that a publish to an address the broker refuses
 * throws and leaves no connection open. The second makes a payment so that a Paid notification
 * lands in the kernel's outbox. It then starts AmqpMessageScheduler in a coroutine scope, receives
 * the message with a protonj2 client, and waits for the outbox row to go. Each test starts its own
 * broker and stops it in finally.
 */
package com.valrenia.platform.engine.services.amqp

import com.valrenia.platform.api.models.ApiNotification
import com.valrenia.platform.engine.services.TestEngine
import com.valrenia.platform.engine.services.protoId
import com.valrenia.platform.engine.services.config.AmqpConfiguration
import com.valrenia.platform.json.mapper.Marshal
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.apache.activemq.artemis.api.core.QueueConfiguration
import org.apache.activemq.artemis.api.core.RoutingType
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ
import org.apache.activemq.artemis.core.settings.impl.AddressSettings
import org.apache.qpid.protonj2.client.Client

/** A notification in the outbox is published to the broker (Artemis, in-process) and leaves the outbox. */
class AmqpMessageSchedulerTest {
    /**
     * Binding port 0 picks a free port; the socket is closed at once so the broker can bind the
     * same port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    // Addresses are not created on demand, so a sender to any other queue is refused.
    private fun broker() =
        EmbeddedActiveMQ().setConfiguration(
            ConfigurationImpl()
                .setPersistenceEnabled(false)
                .setSecurityEnabled(false)
                .addAcceptorConfiguration("amqp", "tcp://127.0.0.1:$port?protocols=AMQP")
                .addAddressesSetting("#", AddressSettings().setAutoCreateAddresses(false).setAutoCreateQueues(false))
                .addQueueConfiguration(QueueConfiguration("notifications").setRoutingType(RoutingType.ANYCAST)),
        ).apply { start() }

    @Test
    fun `a failed send closes its connection`() {
        val broker = broker()
        try {
            // The publisher targets "missing", an address the broker does not configure and will
            // not auto-create, so the send is refused.
            val config = AmqpConfiguration("amqp://127.0.0.1:$port", "missing", "engine", "secret", false, 1, 5, 10)
            AmqpMessagePublisher(config).use { publisher ->
                assertFails { publisher.publish(UUID.randomUUID(), "{}") }
                val deadline = System.currentTimeMillis() + 5_000
                // The broker drops the connection asynchronously, so the count is polled for up to
                // five seconds before asserting zero.
                while (broker.activeMQServer.connectionCount > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
                assertEquals(0, broker.activeMQServer.connectionCount)
            }
        } finally {
            // Stopping in finally means a failed assertion does not leave the broker holding the
            // port.
            broker.stop()
        }
    }

    @Test
    fun `an outbox notification is published and deleted`() {
        val broker = broker()
        // This scope on the IO dispatcher hosts the scheduler and is cancelled in finally.
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val engine = TestEngine()
            val id = engine.iou()
            engine.pay(id, 10)
            // One payment leaves exactly one row in the outbox before any scheduler runs.
            assertEquals(1, engine.tx { engine.kernel.getNextAmqpMessageBatch(it, 10) }.size)

            val config = AmqpConfiguration("amqp://127.0.0.1:$port", "notifications", "engine", "secret", false, 1, 5, 10)
            // The polling period and batch size come from the same config the publisher is built
            // with.
            AmqpMessageScheduler(AmqpMessagePublisher(config), engine.transactionManager, engine.kernel, config.pollingPeriodSeconds, config.batchSize).start(scope)

            // The receiver waits up to ten seconds on the notifications queue and reads the first
            // message body as a string.
            val received =
                Client.create().use { client ->
                    client.connect("127.0.0.1", port).openReceiver("notifications").use { it.receive(10, TimeUnit.SECONDS).message<String>().body() }
                }
            // The body is the JSON of an ApiNotification. Its name is the tagged Paid prototype,
            // and its refId is the Iou's id.
            val notification = Marshal.unmarshal<ApiNotification>(received)
            assertEquals(protoId("v1", "/demo/Paid").toString(), notification.name)
            assertEquals(id.uuid, notification.refId)
            // The row is deleted in the publishing transaction, which may commit after the broker delivered.
            val deadline = System.currentTimeMillis() + 5_000
            fun outbox() = engine.read { engine.kernel.getNextAmqpMessageBatch(it, 10) }
            // Polling uses read transactions, so the waits sit beside the scheduler's writing
            // transaction.
            while (outbox().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(emptyList(), outbox())
        } finally {
            // The scheduler's job is cancelled and joined before the broker it publishes to is
            // stopped.
            runBlocking { scope.coroutineContext.job.cancelAndJoin() }
            broker.stop()
        }
    }
}
