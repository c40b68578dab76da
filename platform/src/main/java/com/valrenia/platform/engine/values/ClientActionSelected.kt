/*
 * Client event recording a chosen action by name with its argument values.
 */
package com.valrenia.platform.engine.values

data class ClientActionSelected(
    override val refId: String,
    override val agents: List<ClientAgent>,
    val action: String,
    val arguments: List<ClientValue>
) : ClientEvent()
