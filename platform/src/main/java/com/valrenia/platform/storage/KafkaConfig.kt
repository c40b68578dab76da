/*
 * Carries the Kafka bootstrap server string that KafkaProperties builds from bound settings.
 */
package com.valrenia.platform.storage

data class KafkaConfig(
    val bootstrapServers: String,
)
