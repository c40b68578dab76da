package com.valrenia.platform.engine.services.multinode

import mu.KotlinLogging

/**
 * File-level logger; the empty lambda makes it take this file's name.
 */
private val logger = KotlinLogging.logger {}
