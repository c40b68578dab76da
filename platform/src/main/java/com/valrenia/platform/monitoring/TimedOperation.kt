package com.valrenia.platform.monitoring

import io.prometheus.client.Summary
import java.util.concurrent.Callable

class TimedOperation(
    name: String,
    help: String,
    vararg labelNames: String,
) {
    /**
     * Registers with the default registry, so a second instance with the same name throws.
     */
    private val opsSummary: Summary =
        Summary.build()
            .name(name)
            .help(help)
            .labelNames(*labelNames)
            .register()
    private val labelCount = labelNames.size

    constructor(name: String, help: String, label: String) : this(name, help, *arrayOf(label))

    // Tags exceptions thrown by the callable so they can be told apart from failures in the summary itself
    private fun <T> wrap(callable: () -> T): () -> T {
        return { try {
            callable()
        } catch (e: Exception) {
            throw PrometheusBypassException(e)
        }}
    }

    private class PrometheusBypassException(cause: Exception) : RuntimeException(cause)

    operator fun <T> invoke(vararg labelValues: String, callable: () -> T): T {
        return try {
            getChild(labelValues).time(Callable(wrap(callable)))
        } catch (e: Exception) {
            // A PrometheusBypassException rethrows the exception from [callable], which we want to propagate
            check(e is PrometheusBypassException)
            // Rethrows the callable's own exception; any other exception fails the check above.
            throw e.cause!!
        }
    }

    fun observe(vararg labelValues: String, amount: Double) {
        getChild(labelValues).observe(amount)
    }

    private fun getChild(labelValues: Array<out String>): Summary.Child {
        // Missing trailing values become "", so ("a") with three label names gives ("a", "", "");
        // more values than names fails on a negative array size.
        val paddedLabelValues = labelValues.pad(labelCount, "")
        return opsSummary.labels(*paddedLabelValues)
    }

    private inline fun <reified T> Array<out T>.pad(size: Int, value: T) =
        arrayOf(*this, *Array(size - this.size) { value })
}
