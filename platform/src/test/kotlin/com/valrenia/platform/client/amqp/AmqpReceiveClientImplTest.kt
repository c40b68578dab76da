/*
 * Starts an in-process Artemis broker with an AMQP acceptor on a free local port and one anycast
 * queue, then sends two encoded notifications with a malformed message between them.
 * AmqpReceiveClientImpl then reads the queue back as ApiNotifications. The test checks three
 * things: the two good notifications arrive in send order, the malformed one only raises the
 * deserialization error counter by one, and closing the received stream drops its broker
 * connection while the client is still open.
 */
package com.valrenia.platform.client.amqp

import com.valrenia.platform.api.models.ApiNotification
import com.valrenia.platform.engine.api.values.ApiAgent
import com.valrenia.platform.engine.api.values.ApiTextValue
import com.valrenia.platform.json.mapper.Marshal
import io.prometheus.client.CollectorRegistry
import java.net.ServerSocket
import java.time.Duration
import java.time.ZonedDateTime
import java.util.UUID
import kotlin.streams.toList
import kotlin.test.Test
import kotlin.test.assertEquals
import org.apache.activemq.artemis.api.core.QueueConfiguration
import org.apache.activemq.artemis.api.core.RoutingType
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ
import org.apache.qpid.protonj2.client.Client
import org.apache.qpid.protonj2.client.Message

/** Notifications sent to an AMQP 1.0 broker (Artemis, in-process) come back as ApiNotifications. */
class AmqpReceiveClientImplTest {
    @Test
    fun `notifications come back, a malformed message is counted and skipped`() {
        // Binding port 0 and releasing the socket yields a port number that both the acceptor URL
        // and the receiver config can name.
        val port = ServerSocket(0).use { it.localPort }
        val broker =
            EmbeddedActiveMQ().setConfiguration(
                ConfigurationImpl()
                    .setPersistenceEnabled(false)
                    .setSecurityEnabled(false)
                    .addAcceptorConfiguration("amqp", "tcp://127.0.0.1:$port?protocols=AMQP")
                    .addQueueConfiguration(QueueConfiguration("notifications").setRoutingType(RoutingType.ANYCAST)),
            )
        broker.start()
        try {
            val notifications =
                listOf("paid", "shipped").map { name ->
                    ApiNotification().apply {
                        refId = UUID.randomUUID()
                        created = ZonedDateTime.parse("2024-03-01T10:00:00Z")
                        agents = listOf(ApiAgent("alice", "seller"))
                        this.name = name
                        arguments = listOf(ApiTextValue("order-$name"))
                    }
                }
            // All three messages are sent and settled before the receiver is created, so they wait
            // in the queue in send order.
            Client.create().use { client ->
                client.connect("127.0.0.1", port).openSender("notifications").use { sender ->
                    sender.send(Message.create(Marshal.asString(notifications[0]))).awaitSettlement()
                    sender.send(Message.create("{ not a notification")).awaitSettlement()
                    sender.send(Message.create(Marshal.asString(notifications[1]))).awaitSettlement()
                }
            }

            val errors = "amqp_deserialize_api_notification_errors_total"
            // The default registry is shared by everything in the JVM, so the count is read first
            // and later compared as before plus one; a counter with no sample yet reads as 0.0.
            val errorsBefore = CollectorRegistry.defaultRegistry.getSampleValue(errors) ?: 0.0
            val config = AmqpReceiveClientConfig("127.0.0.1", port, "notifications", null, null, Duration.ofSeconds(5))
            val received =
                AmqpReceiveClientImpl(config).use { amqp ->
                    amqp.receiveMessages(Duration.ofMillis(500)).use { it.toList() }.also {
                        // The stream's connection closes with the stream, while the client stays open.
                        val deadline = System.currentTimeMillis() + 5_000
                        // The broker may not have dropped the connection the moment the stream
                        // closes, so the count is polled for up to five seconds before the
                        // assertion.
                        while (broker.activeMQServer.connectionCount > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
                        assertEquals(0, broker.activeMQServer.connectionCount)
                    }
                }

            // Comparing the JSON forms checks content and order without relying on ApiNotification
            // equality, and shows the malformed message was skipped rather than turned into an
            // entry.
            assertEquals(notifications.map { Marshal.asString(it) }, received.map { Marshal.asString(it) })
            assertEquals(errorsBefore + 1, CollectorRegistry.defaultRegistry.getSampleValue(errors))
        } finally {
            broker.stop()
        }
    }
}
