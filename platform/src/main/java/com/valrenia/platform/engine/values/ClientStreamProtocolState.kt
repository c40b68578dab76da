/*
 * Wraps a protocol state with its sequence number and the id of the related command.
 */
package com.valrenia.platform.engine.values

import java.util.UUID

data class ClientStreamProtocolState(val sequence: Long, val commandId: UUID, val payload: ClientProtocolState) :
    ClientStreamPackage()
