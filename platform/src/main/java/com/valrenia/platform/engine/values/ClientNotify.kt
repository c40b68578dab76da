/*
 * Data-class ClientEvent holding a name, a list of ClientValue arguments and a nullable callback
 * string.
 */
package com.valrenia.platform.engine.values

data class ClientNotify(
    override val refId: String,
    override val agents: List<ClientAgent>,
    val name: String,
    val arguments: List<ClientValue>,
    val callback: String?,
) : ClientEvent()
