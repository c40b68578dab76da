/*
 * Immutable data value pairing a command id with a protocol state.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.ProtocolState

internal data class CurrentProtocolState(val commandId: CommandId, val state: ProtocolState)
