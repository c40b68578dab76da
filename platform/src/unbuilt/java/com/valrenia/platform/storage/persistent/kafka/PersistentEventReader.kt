/*
 * Wraps a subscribed KafkaConsumer of Event values as an EventReader. Each poll becomes a list of
 * key, offset and event triples, and every poll updates Prometheus metrics.
 */
package com.valrenia.platform.storage.persistent.kafka

import com.valrenia.dpl.lang.Event
import com.valrenia.platform.storage.persistent.processor.EventReader
import io.prometheus.client.Counter
import io.prometheus.client.Gauge
import java.time.Duration
import org.apache.kafka.clients.consumer.KafkaConsumer

class PersistentEventReader(private val kafkaConsumer: KafkaConsumer<String, Event>) : EventReader {
    override fun nextChunk(): List<Triple<String, Long, Event>> {
        // Waits up to 500 ms. If nothing arrives, the result is an empty list and the gauge is set
        // to 0.
        val consumerRecords = kafkaConsumer.poll(Duration.ofMillis(500))
        val amountOfRecords = consumerRecords.count()
        // The gauge uses the fixed label Events and holds only the size of the last poll.
        recordGauge.labels("Events").set(amountOfRecords.toDouble())

        return consumerRecords.map {
            receivedCounter.labels(it.topic()).inc()
            Triple(it.key(), it.offset(), it.value())
        }
    }

    override fun close() = kafkaConsumer.close()

    /**
     * The metrics live in the companion object, so each is registered once with the default
     * registry, which rejects a second collector with the same name.
     */
    companion object {
        private val receivedCounter =
            Counter.build()
                .name("transaction_reader_received_total")
                .help("Number of received transactions")
                .labelNames("topic")
                .register()!!

        private val recordGauge =
            Gauge.build()
                .name("transaction_reader_polled")
                .help("Number of records read in the last poll")
                .labelNames("topic")
                .register()!!
    }
}
