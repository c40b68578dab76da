package com.valrenia.platform.storage

import com.valrenia.npl.lang.CommandId

/**
 * Represents the protocol states affected by the commit of a command.
 *
 * @property commandId the command which changed the states
 * @property states the affected protocol states
 */
data class CommitResult(val commandId: CommandId, val states: Set<VersionedProtocolState>)
