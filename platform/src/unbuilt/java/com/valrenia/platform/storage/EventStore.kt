/*
 * Adds appending events under a String key and closing to the event reader.
 */
package com.valrenia.platform.storage

interface EventStore<E> : EventStoreReader<E> {
    fun append(
        key: String,
        event: E,
    )

    fun close()
}
