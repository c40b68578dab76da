/*
 * Pulls messages from one AMQP queue as a lazy stream of parsed notifications. receiveMessages
 * opens a connection and receiver through createReceiver, then pulls deliveries one at a time,
 * acknowledging each before its String body is parsed with the shared JSON mapper. Bodies that
 * fail to parse are logged, counted in a class-wide metric and dropped, so they never reach the
 * caller. Nothing is received until the caller consumes the stream, and the connection stays open
 * until the caller closes it.
 */
package com.valrenia.platform.client.amqp

import com.valrenia.platform.api.models.ApiNotification
import com.valrenia.platform.json.mapper.Marshal
import com.valrenia.platform.monitoring.CounterMetric
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.stream.Stream
import org.apache.qpid.protonj2.client.Client
import org.apache.qpid.protonj2.client.DeliveryState
import org.apache.qpid.protonj2.client.Message
import org.apache.qpid.protonj2.client.Receiver

/**
 * Each receiveMessages call opens its own connection and receiver on the shared client, and
 * closing the returned stream closes both; close() shuts the client down.
 */
class AmqpReceiveClientImpl(
    private val config: AmqpReceiveClientConfig,
    private val client: Client = Client.create(),
) : AmqpClient,
    AutoCloseable {
    override fun receiveMessages(timeout: Duration): Stream<ApiNotification> {
        // The connection is opened eagerly here, so connect failures or timeouts throw from
        // receiveMessages itself rather than while the stream is consumed.
        val receiver = createReceiver(client)

        // Keep receiving until a receive call times out without a delivery
        val rawMessages =
            Stream
                .generate { receiver.receive(timeout.toMillis(), TimeUnit.MILLISECONDS) }
                .takeWhile { it != null }
                .map { delivery ->
                    // Acknowledge the message
                    delivery.disposition(DeliveryState.accepted(), true)

                    delivery.message<String>()
                }

        val result =
            rawMessages
                .map { it?.let { message -> deserializeApiNotification(message) } }
                .filterNotNull()
                .onClose {
                    // Runs only when the caller closes the stream; running out of messages when a
                    // receive times out does not close anything.
                    receiver.close()
                    receiver.connection().close()
                }

        return result
    }

    /**
     * Blocks for up to connectTimeout while the connection opens; Future.get throws if opening
     * takes longer or fails.
     */
    private fun createReceiver(client: Client): Receiver {
        val connection =
            client
                .connect(config.brokerHost, config.brokerPort, config.connectionOptions)
                .openFuture()
                .get(config.connectTimeout.toMillis(), TimeUnit.MILLISECONDS) // Block until the connection is opened

        return connection.openReceiver(config.queueName)
    }

    private fun deserializeApiNotification(message: Message<String>): ApiNotification? =
        try {
            Marshal.mapper.readValue(message.body(), ApiNotification::class.java)
        } catch (e: Exception) {
            logger.warn(e) { "Failed to deserialize message `${message.messageId()}` with body `${message.body()}`" }
            deserializeErrorsCounter.inc()
            null
        }

    override fun close() {
        client.close()
    }

    /**
     * The !! cannot fail because the preceding filter has already removed every null.
     */
    private fun <T> Stream<T?>.filterNotNull(): Stream<T> =
        filter { it != null }
            .map { it!! }

    companion object {
        /**
         * Living in the companion object, this counter is shared by every instance of the class.
         */
        private val deserializeErrorsCounter =
            CounterMetric(
                "amqp_deserialize_api_notification_errors_total",
                "Number of AMQP deserialization errors",
            )
    }
}
