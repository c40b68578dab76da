/*
 * Provides ready-made EventStorageDesSerializer instances for kernel events, prototype transaction
 * events and general events. Each one hands both directions to the matching serde object. They fit
 * the serDes parameter of KafkaEventStore, which encodes with it on append, while its
 * KafkaReadEventStore base decodes with it.
 */
package com.valrenia.platform.storage.persistent.kafka

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.platform.storage.persistent.serialization.EventSerde
import com.valrenia.platform.storage.persistent.serialization.KernelEventSerde
import com.valrenia.platform.storage.persistent.serialization.PrototypeEventSerde

val serDesKernelEvent = object : EventStorageDesSerializer<KernelEvent> {
    override fun serialize(event: KernelEvent): ByteArray {
        return KernelEventSerde.serialize(event)
    }

    override fun deserialize(event: ByteArray): KernelEvent {
        return KernelEventSerde.deserialize(event)
    }
}

val serDesProtoEvent = object : EventStorageDesSerializer<PrototypeTransactionEvent> {
    override fun serialize(event: PrototypeTransactionEvent): ByteArray {
        return PrototypeEventSerde.serialize(event)
    }

    override fun deserialize(event: ByteArray): PrototypeTransactionEvent {
        return PrototypeEventSerde.deserialize(event)
    }
}

/**
 * Handles the general Event type through EventSerde, the same serde that EventSerDeserializer uses
 * for Kafka clients.
 */
val serDesEvent = object : EventStorageDesSerializer<Event> {
    override fun serialize(event: Event): ByteArray {
        return EventSerde.serialize(event)
    }

    override fun deserialize(event: ByteArray): Event {
        return EventSerde.deserialize(event)
    }
}
