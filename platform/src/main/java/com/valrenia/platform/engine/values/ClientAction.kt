/*
 * Immutable record of an action's name, parties, arguments and return type id.
 */
package com.valrenia.platform.engine.values

data class ClientAction(
    val name: String,
    val parties: List<ClientNamedArgument>,
    val arguments: List<ClientNamedArgument>,
    val returnTypeId: String,
)
