/*
 * Gives a read-only storage view that builds its own SQL-backed state reader and three event
 * stores from a session factory and Kafka client. It mirrors the matching members of the
 * persistent kernel storage but offers no transaction support.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.platform.storage.EventStore
import com.valrenia.platform.storage.SSEStorage
import com.valrenia.platform.storage.StoreReader
import com.valrenia.platform.storage.persistent.kafka.KafkaUtils
import com.valrenia.platform.storage.persistent.kafka.serDesEvent
import com.valrenia.platform.storage.persistent.kafka.serDesKernelEvent
import com.valrenia.platform.storage.persistent.kafka.serDesProtoEvent
import com.valrenia.platform.storage.persistent.postgresql.ProtocolStateMapper
import org.apache.ibatis.session.SqlSessionFactory

public class PersistentSSEStorage(
    sessionFactory: SqlSessionFactory,
    kafkaClient: KafkaUtils,
) : SSEStorage {
    /**
     * This is a separate object from the kernel storage's state store, built on the same mapper
     * type and exposed only as a reader.
     */
    override val stateStore: StoreReader<String, ProtocolState> =
        SqlImmutableStore(sessionFactory, ProtocolStateMapper::class.java)

    /**
     * Uses the same names and serializers as the kernel storage, so both views read the same
     * configured event stores.
     */
    override val kernelEventStore: EventStore<KernelEvent> =
        kafkaClient.eventStorage(
            kafkaClient.topicsConfig.kernelEventStoreName,
            serDesKernelEvent,
        )

    override val protoEventStore: EventStore<PrototypeTransactionEvent> =
        kafkaClient.eventStorage(
            kafkaClient.topicsConfig.protoEventStoreName,
            serDesProtoEvent,
        )

    override val eventStore: EventStore<Event> =
        kafkaClient.eventStorage(
            kafkaClient.topicsConfig.eventStoreName,
            serDesEvent,
        )
}
