/*
 * Runs a background coroutine that repeatedly drains stored AMQP messages and hands them to the
 * publisher. Each pass calls pollDatabaseAndPublish, which reads batches of up to batchSize inside
 * a transaction, publishing and deleting each message in that same transaction until a batch comes
 * back empty. The loop then sleeps pollingPeriodSeconds. A failing pass is logged and counted but
 * does not stop the loop, and the publisher is closed when the coroutine completes.
 */
package com.valrenia.platform.engine.services.amqp

import com.valrenia.amqp.AmqpMessage
import com.valrenia.platform.monitoring.CounterMetric
import com.valrenia.platform.monitoring.GaugeMetric
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.TransactionManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mu.KotlinLogging
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val logger = KotlinLogging.logger {}

class AmqpMessageScheduler(
    internal val publisher: MessagePublisher,
    private val transactionManager: TransactionManager,
    internal val kernel: Kernel,
    private val pollingPeriodSeconds: Long,
    internal val batchSize: Int
) {
    fun start(
        coroutineScope: CoroutineScope,
        coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO,
    ) {
        coroutineScope.launch(coroutineDispatcher) {
            logger.info { "Starting AMQP message scheduler." }

            while (isActive) {
                try {
                    pollDatabaseAndPublish()
                } catch (e: Exception) {
                    logger.error(e) { "Error polling database and publishing messages." }
                    pollingErrorsCounter.inc()
                }

                // The wait comes only after the queue is drained, so a backlog is published batch
                // after batch with no pause between them.
                delay(pollingPeriodSeconds.toDuration(DurationUnit.SECONDS))
            }
        }.invokeOnCompletion { publisher.close() }
    }

    // Keeps fetching batches until the stored queue is drained
    private fun pollDatabaseAndPublish() {
        var messages: List<AmqpMessage> = emptyList()

        do {
            // Cleared before each transaction so that the loop condition reflects only the batch
            // read in this pass.
            messages = emptyList()

            transactionManager.run { tx ->
                messages = kernel.getNextAmqpMessageBatch(tx, batchSize)
                // The last batch of a drain is always empty, so after batches of 3 and then 0 the
                // gauge ends at 0.
                batchSizeGauge.get().set(messages.size.toDouble())

                for (msg in messages) {
                    publisher.publish(msg.id.uuid, msg.payload)
                    kernel.deleteAmqpMessage(tx, msg.id)
                }
            }
        } while (messages.isNotEmpty())
    }

    companion object {
        private val pollingErrorsCounter =
            CounterMetric("amqp_poll_errors_total", "Number of AMQP polling errors")

        internal val batchSizeGauge =
            GaugeMetric("amqp_batch_size_count", "Size of most recent AMQP message batch")
    }
}
