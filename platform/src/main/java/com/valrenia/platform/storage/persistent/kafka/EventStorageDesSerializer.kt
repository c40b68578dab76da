package com.valrenia.platform.storage.persistent.kafka

/**
 * Adds serialize so writers produce the same format readers decode.
 */
interface EventStorageDesSerializer<E> : EventStorageDeserializer<E> {
    fun serialize(event: E): ByteArray
    // deserialize is coming from EventStorageDeserializer
}
