/*
 * Names the three event-store topics; each defaults to its companion constant, so callers override
 * only the names they need.
 */
package com.valrenia.platform.storage

data class KafkaTopicsConfig(
    val protoEventStoreName: String = PROTO_EVENT_STORE_NAME,
    val kernelEventStoreName: String = KERNEL_EVENT_STORE_NAME,
    val eventStoreName: String = EVENT_STORE_NAME,
) {
    companion object {
        const val KERNEL_EVENT_STORE_NAME = "KernelEvents"
        const val PROTO_EVENT_STORE_NAME = "ProtoEvents"
        const val EVENT_STORE_NAME = "Events"
    }
}
