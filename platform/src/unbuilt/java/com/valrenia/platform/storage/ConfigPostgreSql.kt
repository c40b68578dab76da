/*
 * Creates a logger that only code in this file can reference.
 */
package com.valrenia.platform.storage

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
