/*
 * Prototype that pairs a name with one fixed ClientValue.
 */
package com.valrenia.platform.engine.values

data class ClientConstPrototype(
    override val name: String,
    val value: ClientValue,
) : ClientPrototype()
