/*
 * Data-class ClientEvent pairing a type name with a map of ClientValue properties keyed by string.
 */
package com.valrenia.platform.engine.values

data class ClientProtocolCreated(
    override val refId: String,
    override val agents: List<ClientAgent>,
    val typeName: String,
    val properties: Map<String, ClientValue>,
) : ClientEvent()
