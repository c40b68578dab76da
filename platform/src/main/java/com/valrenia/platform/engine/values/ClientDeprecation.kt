/*
 * Carries a deprecation message together with the code snippet and line number it concerns.
 */
package com.valrenia.platform.engine.values

data class ClientDeprecation(
    val message: String,
    val snippet: String,
    val line: Int,
)
