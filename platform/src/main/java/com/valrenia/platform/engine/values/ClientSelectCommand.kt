/*
 * Describes a command that names a protocol by id and version, an action, and the argument values
 * passed to it.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

data class ClientSelectCommand(
    override val id: UUID,
    override val created: ZonedDateTime,
    override val agents: List<ClientAgent>,
    val protocolId: UUID,
    val version: Long,
    val action: String,
    val arguments: List<ClientValue>,
) : ClientCommand()
