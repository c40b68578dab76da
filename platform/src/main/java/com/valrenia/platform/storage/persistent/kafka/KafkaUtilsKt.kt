/*
 * Declares one package-wide logger shared by the Kafka storage code.
 */
@file:JvmName("KafkaUtilsKt")

package com.valrenia.platform.storage.persistent.kafka

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
