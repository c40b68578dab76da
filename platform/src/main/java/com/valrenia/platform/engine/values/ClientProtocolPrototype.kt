/*
 * Data class describing a protocol prototype by its name, parties, arguments and actions.
 */
package com.valrenia.platform.engine.values

data class ClientProtocolPrototype(
    override val name: String,
    val parties: List<ClientNamedArgument>,
    val arguments: List<ClientNamedArgument>,
    val actions: List<ClientAction>,
) : ClientPrototype()
