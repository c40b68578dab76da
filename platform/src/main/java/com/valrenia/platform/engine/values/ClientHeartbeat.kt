/*
 * Defines a stream package that holds nothing but a tick counter, as a Long.
 */
package com.valrenia.platform.engine.values

data class ClientHeartbeat(
    val tick: Long,
) : ClientStreamPackage()
