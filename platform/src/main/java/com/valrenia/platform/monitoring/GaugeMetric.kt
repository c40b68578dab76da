/*
 * Registers a labelled Prometheus gauge at construction and returns its child series by label
 * values, which callers then set or change directly, as no update shortcut is offered.
 */
package com.valrenia.platform.monitoring

import io.prometheus.client.Gauge

class GaugeMetric(name: String, help: String, vararg labels: String) {

    private val labelCount: Int = labels.size

    constructor(name: String, help: String, label: String) : this(name, help, *arrayOf(label))

    private val gauge: Gauge = Gauge.build(name, help)
        .labelNames(*labels)
        .register()

    operator fun get(vararg labels: String) = getChild(labels)

    fun clear() = gauge.clear()

    private fun getChild(labelValues: Array<out String>): Gauge.Child {
        val paddedLabels = padLabels(labelValues, labelCount, "")
        return gauge.labels(*paddedLabels)
    }
}
