/*
 * Base for history runtime errors; the message joins code and description, so code 3 reads "R3:
 * ...".
 */
package com.valrenia.platform.history.values

sealed class HistoryRuntimeErrorException(
    val code: Int,
    val description: String,
    cause: Throwable? = null,
) : RuntimeException("R$code: $description", cause)
