/*
 * Streams stored events for a consumer group as SequencedEvent values. A receiver is built for
 * each call from the factory, and its records are decoded with serDes. Each decoded value is
 * paired with its Kafka offset and key. Records that fail to decode are logged and dropped rather
 * than ending the stream.
 */
package com.valrenia.platform.storage.persistent.kafka

import arrow.core.Either
import com.valrenia.dpl.lang.SequencedEvent
import com.valrenia.platform.storage.EventStoreReader
import com.valrenia.platform.storage.OffsetParam
import com.valrenia.util.eagerEitherCatch

import java.time.Duration

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kafka.receiver.KafkaReceiver

open class KafkaReadEventStore<E>(
    private val receiver: (String, OffsetParam) -> KafkaReceiver<String, ByteArray>,
    private val serDes: EventStorageDeserializer<E>,
    private val numRetries: Long,
    private val firstBackoff: Duration,
    private val maxBackoff: Duration,
) : EventStoreReader<E> {
    /**
     * Receive errors are logged on each attempt and then retried by resubscribing, up to
     * numRetries times, with the backoff growing from firstBackoff to maxBackoff.
     */
    override fun events(groupName: String, offsetParam: OffsetParam): Flux<SequencedEvent<E>> =
        receiver(groupName, offsetParam)
            .receive()
            .doOnError { logger.error(it) { "Unexpected error in kafka flow for KafkaReceiver" } }
            .retryBackoff(numRetries, firstBackoff, maxBackoff)
            .flatMap {
                val eitherEvent = eagerEitherCatch { serDes.deserialize(it.value()) }

                when (eitherEvent) {
                    is Either.Left -> {
                        logger.error(eitherEvent.a) { "Cannot deserialize event." }
                        Mono.empty()
                    }

                    is Either.Right -> {
                        logger.debug { "Retrieve message from Kafka : $eitherEvent" }
                        // Kafka offsets count per partition, so this offset orders events only
                        // within one partition.
                        val offset = it.receiverOffset().offset()
                        Mono.just(
                            SequencedEvent(
                                offset = offset,
                                key = it.key(),
                                event = eitherEvent.b,
                            ),
                        )
                    }
                }
            }
}
