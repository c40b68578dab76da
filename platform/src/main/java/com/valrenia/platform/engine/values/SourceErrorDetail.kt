/*
 * Pairs a textual error code with its human-readable description.
 */
package com.valrenia.platform.engine.values

data class SourceErrorDetail(val code: String, val description: String)
