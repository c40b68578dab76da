/*
 * Records a token bound to a notification of a protocol, with the node URL and the instant of
 * binding.
 */
package com.valrenia.platform.multinode.token

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.TypeId
import java.net.URL
import java.time.Instant

/**
 * Token registering information.
 */
data class TokenBinding(
    /** The simple name of the target notification. */
    val notificationName: String,
    val protocolId: ProtocolId,
    val token: Token,
    val node: URL,
    val bound: Instant,
) {
    init {
        // Qualified names throw IllegalArgumentException here, so callers must pass the simple
        // name alone.
        require(TypeId.isSimpleName(notificationName)) {
            "The notification name must be the simple name, got the qualified name '$notificationName'."
        }
    }
}
