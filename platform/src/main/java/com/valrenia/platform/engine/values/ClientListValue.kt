/*
 * List value tagged "list", with elements bound to ClientValue and an optional type name.
 */
package com.valrenia.platform.engine.values

data class ClientListValue<T : ClientValue>(
    val value: List<T>,
    val typeName: String? = null,
) : ClientValue("list")
