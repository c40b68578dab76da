/*
 * Pairs a command id with the protocol state recorded for it.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.ProtocolState

internal data class CurrentProtocolState(
    val commandId: CommandId,
    val state: ProtocolState,
)
