/*
 * Data-class ClientEvent that adds only a state string to the inherited refId and agents.
 */
package com.valrenia.platform.engine.values

data class ClientProtocolBecome(
    override val refId: String,
    override val agents: List<ClientAgent>,
    val state: String,
) : ClientEvent()
