/*
 * Command value asking to create something from prototypeId, carrying the id, creation time and
 * agents every ClientCommand overrides.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

public data class ClientCreateCommand(
    override val id: UUID,
    override val created: ZonedDateTime,
    override val agents: List<ClientAgent>,
    val prototypeId: String,
) : ClientCommand()
