/*
 * Writes events to one Kafka topic and reads them through its KafkaReadEventStore base. append
 * serializes with serDes, sends under the given key and blocks until Kafka answers, retrying with
 * backoff. The reader gets the same serDes and retry settings. The timer and logger declared below
 * are shared with the reader.
 */
package com.valrenia.platform.storage.persistent.kafka

import com.valrenia.platform.monitoring.TimedOperation
import com.valrenia.platform.storage.EventStore
import com.valrenia.platform.storage.OffsetParam

import java.time.Duration
import java.util.UUID

import mu.KotlinLogging

import org.apache.kafka.clients.producer.ProducerRecord

import reactor.kafka.receiver.KafkaReceiver
import reactor.kafka.sender.KafkaSender
import reactor.kafka.sender.SenderRecord
import reactor.kotlin.core.publisher.toMono

class KafkaEventStore<E>(
    private val topicName: String,
    private val sender: KafkaSender<String, ByteArray>,
    receiver: (String, OffsetParam) -> KafkaReceiver<String, ByteArray>,
    private val serDes: EventStorageDesSerializer<E>, // this inherits deserialize from EventStorageDeserializer
    private val numRetries: Long,
    private val firstBackoff: Duration,
    private val maxBackoff: Duration,
) : KafkaReadEventStore<E>(
    receiver,
    serDes,
    numRetries,
    firstBackoff,
    maxBackoff,
),
    EventStore<E> {

    override fun append(key: String, event: E) {
        timedOperation("append") {
            logger.debug { "Send message to Kafka : $event, topic $topicName" }

            // The random correlation id rides along as SenderRecord metadata and is not read back
            // here.
            val correlationId = UUID.randomUUID()
            val record = SenderRecord.create(
                ProducerRecord(topicName, key, serDes.serialize(event)),
                correlationId,
            )

            // doOnError sits before the retry, so every failed attempt is logged. single and block
            // make append synchronous, and the error is rethrown once the retries run out.
            sender.send(record.toMono())
                .doOnError { logger.error(it) { "Unexpected error in kafka flow for KafkaSender : ${it.message}" } }
                .retryBackoff(numRetries, firstBackoff, maxBackoff)
                .single()
                .block()
        }
    }

    override fun close() {
        sender.close()
    }
}

internal val timedOperation =
    TimedOperation("noumena_eventstore_kafka_ops_seconds", "Measures the Kafka EventStore operations in seconds", "operation")

internal val logger = KotlinLogging.logger {}
