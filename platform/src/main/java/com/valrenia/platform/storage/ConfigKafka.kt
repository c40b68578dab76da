/*
 * Declares the package-wide logger that KafkaProperties uses for its startup message.
 */
package com.valrenia.platform.storage

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
