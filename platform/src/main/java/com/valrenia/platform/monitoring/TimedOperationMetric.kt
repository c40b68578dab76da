/*
 * Times operations into a labelled Prometheus summary with median, 90th and 99th percentile
 * quantiles. invoke runs a block under the child's timer, with wrap tagging the block's own
 * exceptions so the catch can rethrow the original. observeTime records a span measured elsewhere.
 */
package com.valrenia.platform.monitoring

import io.prometheus.client.Summary
import java.time.Duration
import java.time.Instant

class TimedOperationMetric(name: String, help: String, vararg labels: String) {

    private val labelCount: Int = labels.size

    constructor(name: String, help: String, label: String) : this(name, help, *arrayOf(label))

    private val opsSummary: Summary = Summary.build()
        .name(name)
        .help(help)
        .labelNames(*labels)
        .quantile(0.5, 0.01) // 0.5 quantile (median) with 1% tolerated error
        .quantile(0.9, 0.01) // 0.9 quantile (90th percentile) with 1% tolerated error
        .quantile(0.99, 0.005) // 0.99 quantile (99th percentile) with 0.5% tolerated error
        .register()

    /**
     * The JvmName keeps the two invoke overloads apart on the JVM, where a vararg and an array
     * parameter share one signature.
     */
    @JvmName("invokeLabels")
    operator fun <T> invoke(vararg labelValues: String, callable: () -> T): T = invoke(arrayOf(*labelValues), callable)

    operator fun <T> invoke(labelValues: Array<String>, callable: () -> T): T {
        return try {
            getChild(labelValues).time(wrap(callable))
        } catch (e: Exception) {
            // Tagged exceptions come from the block and are rethrown unwrapped, or as the wrapper
            // if it has no cause, while any other exception becomes an IllegalStateException.
            when (e) {
                is PrometheusBypassException -> {
                    throw e.cause ?: e
                }

                else -> error("Unexpected exception caught while capturing metrics.")
            }
        }
    }

    private fun <T> wrap(callable: () -> T): () -> T = {
        try {
            callable()
        } catch (e: Exception) {
            throw PrometheusBypassException(e)
        }
    }

    fun observeTime(labelValues: Array<String>, begin: Instant, end: Instant) {
        val duration = Duration.between(begin, end)
        // Nanoseconds over 1e9 give seconds, so a 1.5 s span is 1500000000 ns, observed as 1.5.
        observe(labelValues, duration.toNanos().toDouble() / 1e9)
    }

    private fun observe(labelValues: Array<String>, amount: Double) {
        getChild(labelValues).observe(amount)
    }

    private fun getChild(labelValues: Array<out String>): Summary.Child {
        val paddedLabels = padLabels(labelValues, labelCount, "")
        return opsSummary.labels(*paddedLabels)
    }
}
