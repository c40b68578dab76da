/*
 * Sealed debugger event that ClientDebuggerSuccess and ClientDebuggerFailure extend to mark a
 * finished run.
 */
package com.valrenia.platform.engine.values

public sealed class ClientDebuggerFinished : ClientDebuggerEvent()
