/*
 * Builds Kafka clients that all point at the configured bootstrap servers: a reactive producer,
 * reactive receivers, a plain consumer that yields Event values, and an admin client.
 * senderProperties and consumerProps supply the client settings. sender and receiver wrap those
 * settings into Reactor Kafka objects, and the two storage factories pass them to the event stores
 * together with shared retry settings. The receiver is returned as a function, so a receiver is
 * only built once a group name and start offset are known. Both consumer paths reject any
 * assignment other than exactly one partition, and seek that partition before records are read.
 */
package com.valrenia.platform.storage.persistent.kafka

import com.valrenia.dpl.lang.Event
import com.valrenia.platform.storage.KafkaConfig
import com.valrenia.platform.storage.KafkaTopicsConfig
import com.valrenia.platform.storage.OffsetFrom
import com.valrenia.platform.storage.OffsetParam
import com.valrenia.platform.storage.OffsetTimestamp
import com.valrenia.platform.storage.OffsetValueFirst
import com.valrenia.platform.storage.OffsetValueLast
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.IsolationLevel
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.StringDeserializer
import reactor.kafka.receiver.KafkaReceiver
import reactor.kafka.receiver.ReceiverOptions
import reactor.kafka.receiver.ReceiverPartition
import reactor.kafka.sender.KafkaSender
import reactor.kafka.sender.SenderOptions

class KafkaUtils(
    private val config: KafkaConfig,
    val topicsConfig: KafkaTopicsConfig = KafkaTopicsConfig(),
) {
    companion object {
        /**
         * Retry settings passed to every store: up to 50 retries, with a backoff that starts at 5
         * ms and is capped at 5 s.
         */
        private const val NUM_RETRIES = 50L
        private val FIRST_BACKOFF: Duration = Duration.ofMillis(5)
        private val MAX_BACKOFF = Duration.ofSeconds(5)
    }

    /**
     * A random UUID suffix gives each client its own id, for example Producer-<uuid>, even when
     * several clients come from one process.
     */
    private fun generateClientId(prefix: String): String = "$prefix-${UUID.randomUUID()}"

    private fun senderProperties(): Map<String, Any> {
        // With acks set to all, the leader waits for every in-sync replica before acknowledging.
        // Keys are sent as strings and values as raw bytes.
        return mapOf(
            ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to config.bootstrapServers,
            ProducerConfig.CLIENT_ID_CONFIG to generateClientId("Producer"),
            ProducerConfig.ACKS_CONFIG to "all",
            ProducerConfig.MAX_REQUEST_SIZE_CONFIG to 50 * 1024 * 1024, // 50 MB
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG to org.apache.kafka.common.serialization.StringSerializer::class.java,
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG to org.apache.kafka.common.serialization.ByteArraySerializer::class.java,
        )
    }

    internal fun consumerProps(groupId: String): Map<String, Any> {
        // Auto commit is off, so offsets are only stored if the caller commits them. With
        // read_committed, records from aborted or still-open transactions are not returned.
        // Earliest applies only when the group has no committed offset, and the seeks done on
        // assignment override it.
        return mapOf(
            ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to config.bootstrapServers,
            ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.java,
            ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG to ByteArrayDeserializer::class.java,
            ConsumerConfig.GROUP_ID_CONFIG to groupId,
            ConsumerConfig.CLIENT_ID_CONFIG to generateClientId("Consumer"),
            ConsumerConfig.SEND_BUFFER_CONFIG to "-1",
            ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG to 2 * 1024 * 1024, // 2 mb,
            ConsumerConfig.METADATA_MAX_AGE_CONFIG to "300000",
            ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
            ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to false,
            ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG to 10000,
            ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG to 30000,
            ConsumerConfig.MAX_POLL_RECORDS_CONFIG to 200,
            ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG to 250,
            ConsumerConfig.ISOLATION_LEVEL_CONFIG to IsolationLevel.READ_COMMITTED.toString().lowercase(),
        )
    }

    // reactor kafka sender
    private fun sender(): KafkaSender<String, ByteArray> {
        val senderProperties = senderProperties()
        val senderOptions = SenderOptions.create<String, ByteArray>(senderProperties)
        // The factory is a Java method, and the non-null assertion turns a null result into an
        // immediate failure.
        return KafkaSender.create(senderOptions)!!
    }

    // reactor kafka receiver
    private fun receiver(topicName: String): (String, OffsetParam) -> KafkaReceiver<String, ByteArray> {
        // Each call builds fresh options and a new client id. The group name becomes the consumer
        // group id, and the offset is captured for the assign listener.
        return { groupName, offset ->
            val receiverOptions = ReceiverOptions.create<String, ByteArray>(consumerProps(groupId = groupName))
                .subscription(listOf(topicName))
                .addAssignListener { partitions ->
                    // listening only on 1 partition for now
                    if (partitions.isEmpty()) {
                        // An empty assignment usually means other members of the group already
                        // hold the topic's partitions.
                        throw IllegalStateException("No partitions assigned to consumer; are there other consumers running on $groupName?")
                    } else if (partitions.size != 1) {
                        throw IllegalStateException("Running a consumer on multiple partitions is not supported.")
                    }
                    // Each assigned partition is positioned by the OffsetParam before records are
                    // delivered.
                    partitions.filterNotNull().forEach { partition -> partition.seek(offset) }
                }
            KafkaReceiver.create(receiverOptions)!!
        }
    }

    /**
     * Returns a read-only store, so only the receiver factory is passed and no producer is
     * created.
     */
    fun <E> readEventStorage(topicName: String, deserializer: EventStorageDeserializer<E>): KafkaReadEventStore<E> {
        logger.info("KafkaEventStore with topicName : $topicName successfully created!")
        return KafkaReadEventStore(
            receiver(topicName),
            deserializer,
            NUM_RETRIES,
            FIRST_BACKOFF,
            MAX_BACKOFF,
        )
    }

    fun <E> eventStorage(topicName: String, serDes: EventStorageDesSerializer<E>): KafkaEventStore<E> {
        logger.info("KafkaEventStore with topicName : $topicName successfully created!")
        // Each store gets its own producer from sender(), along with the topic it writes to.
        return KafkaEventStore(
            topicName,
            sender(),
            receiver(topicName),
            serDes,
            NUM_RETRIES,
            FIRST_BACKOFF,
            MAX_BACKOFF,
        )
    }

    // plain old kafka consumer
    fun kafkaEventConsumer(
        topicName: String,
        groupId: String,
        offsetReader: () -> Long,
    ): KafkaConsumer<String, Event> {
        // The map on the right of plus replaces matching keys, so the value deserializer becomes
        // EventSerDeserializer and records arrive as Event objects.
        val props = consumerProps(groupId) + mapOf(
            ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.java,
            ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG to EventSerDeserializer::class.java,
        )
        val consumer = KafkaConsumer<String, Event>(props)
        consumer.subscribe(
            listOf(topicName),
            object : ConsumerRebalanceListener {
                override fun onPartitionsRevoked(partitions: MutableCollection<org.apache.kafka.common.TopicPartition>) {
                    // no-op
                }

                // This runs on every assignment, including after a rebalance, so the partition is
                // always repositioned.
                override fun onPartitionsAssigned(partitions: MutableCollection<org.apache.kafka.common.TopicPartition>) {
                    if (partitions.isEmpty()) {
                        throw IllegalStateException("No partitions assigned to consumer; are there other consumers running on the current groupId = $groupId?")
                    } else if (partitions.size != 1) {
                        throw IllegalStateException("Running a consumer on multiple partitions is not supported.")
                    }
                    partitions.forEach {
                        // offsetReader is called at assignment time, so it can return the latest
                        // stored position, for example 42 to resume at record 42.
                        consumer.seek(it, offsetReader())
                    }
                }
            },
        )
        return consumer
    }

    fun adminClient(): org.apache.kafka.clients.admin.AdminClient {
        // Each call creates a new admin client with its own id, and the caller receives it.
        return org.apache.kafka.clients.admin.KafkaAdminClient.create(
            mapOf(
                AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to config.bootstrapServers,
                AdminClientConfig.CLIENT_ID_CONFIG to generateClientId("Admin"),
            ),
        )
    }

    /**
     * Maps each OffsetParam to a seek: first goes to the beginning, last goes to the end, and
     * OffsetFrom goes to an exact offset. OffsetTimestamp throws, which fails the assignment.
     */
    private fun ReceiverPartition.seek(offset: OffsetParam) {
        when (offset) {
            is OffsetValueFirst -> seekToBeginning()
            is OffsetValueLast -> seekToEnd()
            is OffsetFrom -> seek(offset.from)
            is OffsetTimestamp -> throw UnsupportedOperationException("OffsetTimestamp is not yet supported")
        }
    }
}
