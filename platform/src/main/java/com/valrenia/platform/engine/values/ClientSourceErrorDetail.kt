/*
 * Pairs a machine-readable error code string with its description text.
 */
package com.valrenia.platform.engine.values

data class ClientSourceErrorDetail(
    val code: String,
    val description: String,
)
