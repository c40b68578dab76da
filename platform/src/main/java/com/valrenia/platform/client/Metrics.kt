/*
 * Declares one shared timer that records client request durations, labelled by interface,
 * operation and service.
 */
package com.valrenia.platform.client

import com.valrenia.platform.monitoring.TimedOperationMetric

internal val clientsRequestTimed =
    TimedOperationMetric(
        name = "clients_request_duration_seconds",
        help = "Time taken for the client request calls",
        labels = arrayOf("interface", "operation", "service"),
    )
