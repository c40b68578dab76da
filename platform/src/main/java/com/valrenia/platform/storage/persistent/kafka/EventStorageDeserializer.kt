/*
 * Decodes stored event bytes back into an event of type E.
 */
package com.valrenia.platform.storage.persistent.kafka

interface EventStorageDeserializer<E> {
    fun deserialize(event: ByteArray): E
}
