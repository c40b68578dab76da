/*
 * Backs the kernel stores with two systems. The state, prototype and task stores and the
 * transaction offsets are read through SQL mappers on one session factory, while the three event
 * stores are built by the Kafka client from configured store names. Reads go through the immutable
 * store objects. Writes happen only inside inTransaction, which opens a non-auto-commit session,
 * hands the caller fresh writers bound to it, then commits or rolls back the whole batch.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.dpl.lang.Task
import com.valrenia.dpl.lang.Type
import com.valrenia.platform.storage.EventStore
import com.valrenia.platform.storage.KernelStorage
import com.valrenia.platform.storage.ProtoTypeStoreWriter
import com.valrenia.platform.storage.StateStoreWriter
import com.valrenia.platform.storage.StoreReader
import com.valrenia.platform.storage.TaskStoreWriter
import com.valrenia.platform.storage.TransactionOffsetWriter
import com.valrenia.platform.storage.persistent.kafka.KafkaUtils
import com.valrenia.platform.storage.persistent.kafka.serDesEvent
import com.valrenia.platform.storage.persistent.kafka.serDesKernelEvent
import com.valrenia.platform.storage.persistent.kafka.serDesProtoEvent
import com.valrenia.platform.storage.persistent.postgresql.ProtoTypeMapper
import com.valrenia.platform.storage.persistent.postgresql.ProtocolStateMapper
import com.valrenia.platform.storage.persistent.postgresql.TaskMapper
import org.apache.ibatis.session.SqlSessionFactory

public class PersistentKernelStorage(
    private val sessionFactory: SqlSessionFactory,
    kafkaClient: KafkaUtils,
) : KernelStorage {
    override val stateStore: StoreReader<String, ProtocolState> =
        SqlImmutableStore(sessionFactory, ProtocolStateMapper::class.java)
    override val protoStore: StoreReader<String, Proto<Type>> =
        SqlImmutableStore(sessionFactory, ProtoTypeMapper::class.java)
    override val taskStore: StoreReader<String, Task> = SqlImmutableStore(sessionFactory, TaskMapper::class.java)
    /**
     * This is not part of KernelStorage, and its writes happen only through the four-writer
     * inTransaction.
     */
    public val txOffsetStore: SqlTransactionOffsetReader = SqlTransactionOffsetReader(sessionFactory)

    /**
     * Each event store pairs its configured name with the serializer for its own event type.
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

    override fun <R> inTransaction(action: (StateStoreWriter, TaskStoreWriter, ProtoTypeStoreWriter) -> R): R {
        // All writers share this session, so their changes commit together or not at all, and use
        // closes the session on either path.
        return sessionFactory.openSession(false).use { session ->
            try {
                val result =
                    action(
                        SqlStateStoreWriter(session),
                        SqlTaskStoreWriter(session),
                        SqlProtoTypeStoreWriter(session),
                    )
                // The result reaches the caller only after commit succeeds, and a failing commit
                // is also caught and rolled back.
                session.commit()
                result
            } catch (e: Throwable) {
                // Catches Throwable rather than just Exception, and rethrows it unchanged after
                // rollback.
                session.rollback()
                throw e
            }
        }
    }

    /**
     * Follows the same steps as the three-writer version, with an added offset writer on the same
     * session so offsets commit atomically with the state changes.
     */
    public fun <R> inTransaction(action: (StateStoreWriter, TaskStoreWriter, ProtoTypeStoreWriter, TransactionOffsetWriter) -> R): R {
        return sessionFactory.openSession(false).use { session ->
            try {
                val result =
                    action(
                        SqlStateStoreWriter(session),
                        SqlTaskStoreWriter(session),
                        SqlProtoTypeStoreWriter(session),
                        SqlTransactionOffsetWriter(session),
                    )
                session.commit()
                result
            } catch (e: Throwable) {
                session.rollback()
                throw e
            }
        }
    }
}
