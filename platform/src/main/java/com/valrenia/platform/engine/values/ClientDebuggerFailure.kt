/*
 * Finished debugger event that reports failure through a description string and a separate detail
 * string.
 */
package com.valrenia.platform.engine.values

public data class ClientDebuggerFailure(
    val description: String,
    val detail: String,
) : ClientDebuggerFinished()
