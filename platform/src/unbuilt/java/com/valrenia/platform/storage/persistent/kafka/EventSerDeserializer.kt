/*
 * Adapts EventSerde to Kafka's Serializer and Deserializer for Event; the topic is ignored, and
 * configuring and closing do nothing.
 */
package com.valrenia.platform.storage.persistent.kafka

import com.valrenia.dpl.lang.Event
import com.valrenia.platform.storage.persistent.serialization.EventSerde

import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serializer

class EventSerDeserializer : Serializer<Event>, Deserializer<Event> {

    /**
     * A null message, or null data below, throws NullPointerException through !!.
     */
    override fun serialize(topic: String?, message: Event?): ByteArray =
        EventSerde.serialize(message!!)

    override fun deserialize(topic: String?, data: ByteArray?): Event =
        EventSerde.deserialize(data!!)

    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) = Unit

    override fun close() = Unit
}
