@file:JvmName("KafkaEventStoreKt")

package com.valrenia.platform.storage.persistent.kafka

import com.valrenia.platform.monitoring.TimedOperation

import mu.KotlinLogging

/**
 * Shared across the package; the label "operation" takes values such as "append".
 */
internal val timedOperation =
    TimedOperation("noumena_eventstore_kafka_ops_seconds", "Measures the Kafka EventStore operations in seconds", "operation")

internal val logger = KotlinLogging.logger {}
