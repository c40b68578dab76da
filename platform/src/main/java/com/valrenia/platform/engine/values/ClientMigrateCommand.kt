/*
 * Command with an id, a creation time and agents from the base command, plus a version held as a
 * string.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

data class ClientMigrateCommand(
    override val id: UUID,
    override val created: ZonedDateTime,
    override val agents: List<ClientAgent>,
    val version: String,
) : ClientCommand()
