/*
 * Defines a command that names an operation on a protocol, identified by protocol id and version,
 * and carries its arguments as ClientValue instances alongside the id, creation time and agents
 * common to commands.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

data class ClientExternalOperationCommand(
    override val id: UUID,
    override val created: ZonedDateTime,
    override val agents: List<ClientAgent>,
    val protocolId: UUID,
    val version: Long,
    val operation: String,
    val arguments: List<ClientValue>,
) : ClientCommand()
