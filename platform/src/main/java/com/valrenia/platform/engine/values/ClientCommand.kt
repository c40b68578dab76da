/*
 * Sealed base for commands: each needs an id, creation time and agents.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

sealed class ClientCommand {
    abstract val id: UUID
    abstract val created: ZonedDateTime
    abstract val agents: List<ClientAgent>
}
