/*
 * Sealed base for client events, each exposing a reference id and its agents.
 */
package com.valrenia.platform.engine.values

sealed class ClientEvent {
    abstract val refId: String
    abstract val agents: List<ClientAgent>
}
