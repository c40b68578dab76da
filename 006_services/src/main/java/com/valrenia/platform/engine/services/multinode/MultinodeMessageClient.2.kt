package com.valrenia.platform.engine.services.multinode

import com.valrenia.platform.monitoring.TimedOperationMetric
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Request durations to other nodes, labelled by each target node's address.
 */
private val multinodeRequestTimed =
    TimedOperationMetric(
        "multinode_request_duration_seconds",
        "Time taken for the multinode request calls to other nodes",
        "node_addr",
    )
