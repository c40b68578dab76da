package com.valrenia.platform.engine.values

/**
 * Represents a Result value.
 */
public data class ClientResultValue<T : ClientValue>(
    val success: Boolean,
    val payload: T?,
    val typeName: String = "Result<?>",
) : ClientValue("result")
