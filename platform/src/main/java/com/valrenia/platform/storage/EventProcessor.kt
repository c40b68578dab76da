package com.valrenia.platform.storage

/**
 * Callers only start and stop processing; the consuming loop belongs to implementations.
 */
interface EventProcessor {
    // Starts processing events from the store.
    fun startProcessor()

    // Stops the event processor from processing further events.
    fun shutdown()
}
