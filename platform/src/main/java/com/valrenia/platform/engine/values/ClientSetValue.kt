/*
 * Holds a set of client values; typeName is optional and defaults to null.
 */
package com.valrenia.platform.engine.values

data class ClientSetValue<T : ClientValue>(val value: Set<T>, val typeName: String? = null) :
    ClientValue("set")
