/*
 * Holds the module-wide logger and request timing metric for multinode calls, plus a one-method
 * contract that sends an action message for a token binding and reports the delivery result.
 */
package com.valrenia.platform.engine.services.multinode

import com.valrenia.npl.lang.Value
import com.valrenia.platform.monitoring.TimedOperationMetric
import com.valrenia.platform.multinode.token.TokenBinding
import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

/**
 * Declared once at top level, so all multinode request timings in the module go to one metric,
 * split by the node_addr label.
 */
internal val multinodeRequestTimed =
    TimedOperationMetric(
        "multinode_request_duration_seconds",
        "Time taken for the multinode request calls to other nodes",
        "node_addr",
    )

internal fun interface MultinodeMessageClient {
    fun sendActionMessage(tokenBinding: TokenBinding, arguments: List<Value>): MessageDeliveryResult
}
