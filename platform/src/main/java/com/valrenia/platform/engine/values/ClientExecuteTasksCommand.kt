/*
 * Defines a command that carries only the id, creation time and agent list common to commands,
 * with no payload of its own.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

data class ClientExecuteTasksCommand(
    override val id: UUID,
    override val created: ZonedDateTime,
    override val agents: List<ClientAgent>,
) : ClientCommand()
