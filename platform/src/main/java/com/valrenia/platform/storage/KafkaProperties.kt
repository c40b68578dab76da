/*
 * Binds the platform.kafka prefix's bootstrapServers setting through the constructor and exposes
 * it as a KafkaConfig bean.
 */
package com.valrenia.platform.storage

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding
import org.springframework.context.annotation.Bean

@ConstructorBinding
@ConfigurationProperties(prefix = "platform.kafka")
class KafkaProperties(
    private val bootstrapServers: String,
) {
    /**
     * Logs the bound server, then wraps it in a new KafkaConfig on each call.
     */
    @Bean
    fun kafkaConfig(): KafkaConfig {
        logger.info { "Using Kafka event store bootstrap server $bootstrapServers" }
        return KafkaConfig(bootstrapServers)
    }
}
