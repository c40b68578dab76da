/*
 * Map value tagged "map", whose LinkedHashMap keeps entries in insertion order.
 */
package com.valrenia.platform.engine.values

data class ClientMapValue<K : ClientValue, V : ClientValue>(
    val value: LinkedHashMap<K, V>,
    val typeName: String? = null,
) : ClientValue("map")
