/*
 * Prototype variant that carries only a name, overriding the base prototype's name.
 */
package com.valrenia.platform.engine.values

data class ClientIdentifierPrototype(
    override val name: String,
) : ClientPrototype()
