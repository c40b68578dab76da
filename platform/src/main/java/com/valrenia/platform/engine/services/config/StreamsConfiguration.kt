/*
 * Checks stream buffer limits when constructed and logs the accepted values, so no instance can
 * exist with a non-positive size or timeout.
 */
package com.valrenia.platform.engine.services.config

import java.time.Duration
import mu.KotlinLogging

data class StreamsConfiguration(
    val bufferMaxSize: Int,
    val bufferMaxTimeout: Duration,
) {
    init {
        require(bufferMaxSize > 0) {
            "Property bufferMaxSize must be positive, was $bufferMaxSize"
        }
        // A zero timeout also fails, because the check is strictly greater than Duration.ZERO.
        require(bufferMaxTimeout > Duration.ZERO) {
            "Property bufferMaxTimeout must be positive, was $bufferMaxTimeout"
        }
        // Runs only after both checks pass, because a failed require throws
        // IllegalArgumentException first.
        logger.info {
            "Using bufferMaxSize $bufferMaxSize" +
                " and bufferMaxTimeout $bufferMaxTimeout"
        }
    }
}

internal val logger = KotlinLogging.logger {}
