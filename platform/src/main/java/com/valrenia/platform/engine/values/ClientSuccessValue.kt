/*
 * Wraps a payload as a client value of the success type.
 */
package com.valrenia.platform.engine.values

data class ClientSuccessValue<T : ClientValue>(
    val payload: T,
    val typeName: String = "Success<?>",
) : ClientValue(ClientTypes.success)
