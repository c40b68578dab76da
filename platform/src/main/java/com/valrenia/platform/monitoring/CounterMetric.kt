/*
 * Registers a labelled Prometheus counter once, at construction, and hands out or increments the
 * child series for given label values, filling in missing trailing values first.
 */
package com.valrenia.platform.monitoring

import io.prometheus.client.Counter

class CounterMetric(name: String, help: String, vararg labels: String) {

    private val labelCount: Int = labels.size

    constructor(name: String, help: String, label: String) : this(name, help, *arrayOf(label))

    private val counter: Counter = Counter.build(name, help)
        .labelNames(*labels)
        .register()

    operator fun get(vararg labels: String) = getChild(labels)

    fun inc(vararg labels: String) = get(*labels).inc()

    fun clear() = counter.clear()

    private fun getChild(labelValues: Array<out String>): Counter.Child {
        // With label names (a, b, c), inc("x") looks up labels("x", "", "").
        val paddedLabels = padLabels(labelValues, labelCount, "")
        return counter.labels(*paddedLabels)
    }
}
