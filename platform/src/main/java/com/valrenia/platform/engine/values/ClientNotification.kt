/*
 * Carries a notification's name, arguments, agents, creation time, reference id and optional
 * callback.
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime
import java.util.UUID

@MustBePublic
data class ClientNotification(
    val refId: UUID,
    val created: ZonedDateTime,
    val agents: List<ClientAgent>,
    val name: String,
    val arguments: List<ClientValue>,
    val callback: String?
)
