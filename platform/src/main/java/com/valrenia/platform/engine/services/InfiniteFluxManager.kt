/*
 * Merges stored items with an endless live feed into one Flux of sequenced items. Live sequence
 * ids are captured in a replay sink from the start. The stored items from fromSequence are
 * streamed first, and later live ids are then resolved in batches. Both stages share lastSeenId,
 * so ids up to that mark are filtered out of the live batches and any gap after it is resolved
 * too.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.engine.services.config.StreamsConfiguration
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.TransactionManager
import mu.KotlinLogging
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks
import java.util.stream.Stream

class InfiniteFluxManager(private val config: StreamsConfiguration, private val transactionManager: TransactionManager) {
    private val logger = KotlinLogging.logger {}
    fun <T : Any> fuse(
        live: Flux<ListenerMessage>,
        resolver: (Transaction, List<Long>) -> List<Sequenced<T>>,
        requested: (Transaction, Long) -> Stream<Sequenced<T>>,
        fromSequence: Long?,
    ): Flux<Sequenced<T>> {
        // Replaying all ids keeps the ones that arrive while the stored items are still streaming,
        // so they are still there when the live part is subscribed.
        val liveEvents = Sinks.many().replay().all<Long>()
        // Disposed when the returned stream ends or its subscriber cancels.
        val liveSubscription = live.subscribe {
            when (it) {
                is ListenerMessage.Error -> {
                    // An error ends the sink, so the fused stream fails once it reaches the live
                    // part.
                    liveEvents.emitError(it.e, Sinks.EmitFailureHandler.FAIL_FAST)
                }

                is ListenerMessage.Item -> {
                    liveEvents.emitNext(it.sequence, Sinks.EmitFailureHandler.FAIL_FAST)
                }

                is ListenerMessage.Connected -> logger.info("Connected to DB")
            }
        }

        // -1 means nothing has been seen yet, and in that case no gap is filled.
        var lastSeenId = -1L
        val requestedItems = fromSequence?.let { fromSequence ->
            transactionManager.stream { tx ->
                requested(tx, fromSequence)
            }?.peek { lastSeenId = it.sequence }
        } ?: Stream.empty()

        return Flux.concat(
            Flux.fromStream(requestedItems),
            liveEvents.asFlux()
                .bufferTimeout(config.bufferMaxSize, config.bufferMaxTimeout)
                .flatMapIterable {
                    // Example: lastSeenId 10 and batch [10, 13, 14] give new ids [13, 14] and
                    // missed ids 11..12, so ids [11, 12, 13, 14] are resolved and lastSeenId
                    // becomes 14.
                    val newSequenceIds = it.filter { it > lastSeenId }
                    // ids between the last seen one and the first new one were skipped and are resolved as well
                    val missedSequenceIds =
                        if (lastSeenId != -1L && newSequenceIds.isNotEmpty()) {
                            (lastSeenId + 1)..<newSequenceIds.first()
                        } else {
                            LongRange.EMPTY
                        }
                    if (newSequenceIds.isNotEmpty()) {
                        lastSeenId = newSequenceIds.last()
                    }
                    val sequenceIds = missedSequenceIds + newSequenceIds
                    // A batch that timed out empty, or that held only old ids, opens no
                    // transaction.
                    if (sequenceIds.isEmpty()) {
                        emptyList()
                    } else {
                        transactionManager.read { tx ->
                            resolver(tx, sequenceIds)
                        }
                    }
                }
                .doOnTerminate { requestedItems.close() },
        ).doFinally { liveSubscription.dispose() }
    }
}
