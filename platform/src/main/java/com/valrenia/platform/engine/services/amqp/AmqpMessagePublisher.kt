/*
 * Publishes strings as AMQP messages to one configured queue using the Qpid protonj2 client. A
 * sender is opened on first publish and cached in a field. When a send fails, that sender's
 * connection is closed and the cache cleared, so the next publish connects again, and the
 * exception is rethrown. close() tears down the sender, its connection and the client.
 */
package com.valrenia.platform.engine.services.amqp

import com.valrenia.platform.engine.services.config.AmqpConfiguration
import com.valrenia.platform.monitoring.CounterMetric
import com.valrenia.platform.monitoring.TimedOperationMetric
import java.util.UUID
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import org.apache.qpid.protonj2.client.Client
import org.apache.qpid.protonj2.client.ConnectionOptions
import org.apache.qpid.protonj2.client.DeliveryMode
import org.apache.qpid.protonj2.client.Message
import org.apache.qpid.protonj2.client.Sender
import org.apache.qpid.protonj2.client.SenderOptions

private val logger = KotlinLogging.logger {}

class AmqpMessagePublisher @JvmOverloads constructor(
    val config: AmqpConfiguration,
    val client: Client = Client.create(),
) : MessagePublisher {
    /**
     * The connection timeout is used twice: here as the open timeout, and in getSender as the wait
     * on the open future.
     */
    private val connectionOptions =
        ConnectionOptions().apply {
            user(config.username)
            password(config.password)
            openTimeout(config.connectionTimeoutSeconds, TimeUnit.SECONDS)
            sslEnabled(config.useSsl)
        }

    // Cached, initialized in the first call to getSender()
    private var sender: Sender? = null

    override fun publish(
        messageId: UUID,
        message: String,
    ) {
        val amqpMessage =
            Message.create(message).apply {
                // The caller's UUID becomes the AMQP message id.
                messageId(messageId)
            }
        try {
            // The send is timed with no labels.
            getSender()?.let { publicationTimed(emptyArray()) { it.send(amqpMessage) } }
        } catch (e: Exception) {
            // Closing and dropping the cached sender's connection makes the next publish reconnect
            // rather than reuse a link that just failed.
            sender?.connection()?.close()
            sender = null
            logger.error(e) { "Message $messageId could not be published. It will be retried." }
            publishErrorsCounter.inc()
            // The exception reaches the caller after the error counter is incremented.
            throw e
        }
    }

    private fun getSender(): Sender? {
        sender?.let { return it }
        // Connects, blocks until the connection opens or the timeout expires, then opens an
        // at-least-once sender on the queue and caches it.
        return client
            .connect(config.brokerHost, config.brokerPort, connectionOptions)
            .openFuture()
            .get(config.connectionTimeoutSeconds, TimeUnit.SECONDS)
            .openSender(config.queueName, SenderOptions().apply { deliveryMode(DeliveryMode.AT_LEAST_ONCE) })
            .also { sender = it }
    }

    override fun close() {
        // The connection is closed before the sender, and the cache is cleared before the client
        // closes.
        sender?.connection()?.close()
        sender?.close()
        sender = null
        client.close()
    }

    companion object {
        /**
         * Both metrics live in the companion object, so all publisher instances share them.
         */
        private val publicationTimed =
            TimedOperationMetric(
                "amqp_publish_duration_seconds",
                "Time taken to publish an AMQP message",
            )

        private val publishErrorsCounter =
            CounterMetric(
                "amqp_publish_errors_total",
                "Number of AMQP message publishing errors",
            )
    }
}
