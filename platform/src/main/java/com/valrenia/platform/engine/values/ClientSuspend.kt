/*
 * Packages a suspension's stack trace with its dirty events and protocol states.
 */
package com.valrenia.platform.engine.values

import com.valrenia.npl.lang.ElementLocation

data class ClientSuspend(
    val stackTrace: List<ElementLocation>,
    val dirtyEvents: List<ClientEvent>,
    val dirtyStates: List<ClientProtocolState>,
) : ClientFluxPackage()
