/*
 * Holds AMQP connection and polling settings and validates them at construction. The secondary
 * constructor takes the broker address as a string and normalizes it through toBrokerUri. The init
 * block rejects a polling period, timeout or batch size that is not positive. Host and port are
 * read from the URI lazily.
 */
package com.valrenia.platform.engine.services.config

import java.net.URI

data class AmqpConfiguration(
    private val brokerUri: URI,
    val queueName: String,
    val username: String,
    val password: String,
    val useSsl: Boolean,
    val pollingPeriodSeconds: Long,
    val connectionTimeoutSeconds: Long,
    val batchSize: Int,
) {
    constructor(
        brokerUri: String,
        queueName: String,
        username: String,
        password: String,
        useSsl: Boolean,
        pollingPeriodSeconds: Long,
        connectionTimeoutSeconds: Long,
        batchSize: Int,
    ) :
        this(toBrokerUri(brokerUri), queueName, username, password, useSsl, pollingPeriodSeconds, connectionTimeoutSeconds, batchSize)

    init {
        require(pollingPeriodSeconds > 0) { "Polling period must be greater than zero" }
        require(connectionTimeoutSeconds > 0) { "Connection timeout must be greater than zero" }
        require(batchSize > 0) { "Batch size must be greater than zero" }
    }

    /**
     * toBrokerUri returns a blank URI for an empty string, which marks AMQP as disabled, but the
     * init checks still apply.
     */
    val isEnabled = brokerUri.toString().isNotBlank()
    val brokerHost: String by lazy { brokerUri.host }
    val brokerPort by lazy { brokerUri.port }

    companion object {
        // An empty URI disables AMQP; otherwise the amqp scheme is added when missing
        private fun toBrokerUri(brokerUri: String): URI {
            if (brokerUri.isEmpty()) {
                return URI(brokerUri)
            }
            val uri = if (brokerUri.startsWith("amqp://", ignoreCase = true) || brokerUri.startsWith("amqps://", ignoreCase = true)) URI(brokerUri) else URI("amqp://$brokerUri")

            // URI reports -1 when no port is given, so the address must carry an explicit port.
            require(uri.port != -1) { "Invalid port in broker URL: $brokerUri" }
            require(!uri.host.isNullOrBlank()) { "Invalid host in broker URL: $brokerUri" }
            return uri
        }
    }
}
