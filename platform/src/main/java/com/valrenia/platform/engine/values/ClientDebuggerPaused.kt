/*
 * Debugger event for a pause, carrying the stack trace as element locations plus the commands,
 * protocol states and notifications listed as dirty at that point.
 */
package com.valrenia.platform.engine.values

import com.valrenia.npl.lang.ElementLocation

public data class ClientDebuggerPaused(
    val stackTrace: List<ElementLocation>,
    val dirtyCommands: List<ClientCommand>,
    val dirtyStates: List<ClientProtocolState>,
    val dirtyNotifications: List<ClientNotification>,
) : ClientDebuggerEvent()
