/*
 * Declares the package-level logger that the AMQP receive client uses for warnings.
 */
package com.valrenia.platform.client.amqp

import mu.KLogger
import mu.KotlinLogging

val logger: KLogger = KotlinLogging.logger {}
