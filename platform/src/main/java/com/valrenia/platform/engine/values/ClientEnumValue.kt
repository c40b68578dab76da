/*
 * Holds one enum variant and the prototype id it belongs to, passing the tag "enum" to ClientValue
 * and also implementing ClientMeta.
 */
package com.valrenia.platform.engine.values

data class ClientEnumValue(
    override val prototypeId: String,
    val variant: String,
) : ClientValue("enum"),
    ClientMeta
