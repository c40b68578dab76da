package com.valrenia.platform.read.streams.client

import mu.KotlinLogging

/**
 * Being top-level and private, this logger is visible only inside this file.
 */
private val logger = KotlinLogging.logger {}
