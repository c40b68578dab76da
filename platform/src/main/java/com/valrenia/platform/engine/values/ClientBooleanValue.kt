/*
 * Boolean client value, passing the tag "boolean" to ClientValue.
 */
package com.valrenia.platform.engine.values

data class ClientBooleanValue(
    val value: Boolean,
) : ClientValue("boolean")
