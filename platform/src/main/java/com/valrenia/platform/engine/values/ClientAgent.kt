/*
 * Immutable pairing of an agent id with its party string.
 */
package com.valrenia.platform.engine.values

data class ClientAgent(
    val id: String,
    val party: String,
)
