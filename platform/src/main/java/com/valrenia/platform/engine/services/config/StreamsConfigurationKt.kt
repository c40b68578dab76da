@file:JvmName("StreamsConfigurationKt")

package com.valrenia.platform.engine.services.config

import mu.KotlinLogging

/**
 * Module-internal logger; StreamsConfiguration logs its accepted settings through it each time an
 * instance is built.
 */
internal val logger = KotlinLogging.logger {}
