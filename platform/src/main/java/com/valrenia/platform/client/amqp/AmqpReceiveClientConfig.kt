/*
 * Settings for receiving from one broker queue over AMQP. Credentials come either inside ready
 * ConnectionOptions or, through the secondary constructor, are set onto new ones.
 */
package com.valrenia.platform.client.amqp

import java.time.Duration
import org.apache.qpid.protonj2.client.ConnectionOptions

data class AmqpReceiveClientConfig(
    val brokerHost: String,
    val brokerPort: Int,
    val queueName: String,
    val connectionOptions: ConnectionOptions,
    val connectTimeout: Duration = Duration.ofSeconds(5),
) {
    constructor(
        brokerHost: String,
        brokerPort: Int,
        queueName: String,
        username: String?,
        password: String?,
        connectTimeout: Duration,
    ) : this(
        brokerHost,
        brokerPort,
        queueName,
        ConnectionOptions().apply {
            // A null username or password is left unset.
            username?.let { user(it) }
            password?.let { password(it) }
        },
        connectTimeout,
    )
}
