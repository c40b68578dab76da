package com.valrenia.platform.engine.values

/**
 * A Struct prototype.
 *
 * @property name the name of the Struct prototype.
 * @property arguments list of the named arguments for the Struct prototype.
 */
public data class ClientStructPrototype(
    override val name: String,
    val arguments: List<ClientNamedArgument>,
) : ClientPrototype()
