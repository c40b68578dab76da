/*
 * Finished debugger event that holds the ClientValue produced as the run's result.
 */
package com.valrenia.platform.engine.values

public data class ClientDebuggerSuccess(
    val result: ClientValue,
) : ClientDebuggerFinished()
