/*
 * ClientCommand carrying a protocol UUID and ClientValue arguments alongside the overridden id,
 * creation time and agents.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

data class ClientAnonymizeCommand(
    override val id: UUID,
    override val created: ZonedDateTime,
    override val agents: List<ClientAgent>,
    val protocolId: UUID,
    val arguments: List<ClientValue>,
) : ClientCommand()
