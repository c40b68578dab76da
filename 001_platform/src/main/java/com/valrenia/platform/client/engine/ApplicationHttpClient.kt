package com.valrenia.platform.client.engine

import java.util.UUID

/**
 * These are the application routes under /api, matching the /admin routes in AdminHttpClient.
 */
private const val ENGINE = "/api/engine"

private const val SOURCES = "$ENGINE/environment/list"

private const val SOURCE = "$ENGINE/environment/file"

private const val PROTOCOLS = "$ENGINE/protocols"

private const val COMMANDS = "$ENGINE/commands"

private const val STREAM = "/api/streams"

private const val COMMANDS_STREAM = "$STREAM/commands"

private const val STATES_STREAM = "$STREAM/states"

private const val NOTIFICATIONS_STREAM = "$STREAM/notifications"

private const val CURRENT_ARCHIVED_STATES_STREAM = "$STREAM/current-archived-states"

private const val CURRENT_COMMANDS_STREAM = "$STREAM/current-commands"

private const val CURRENT_STATES_STREAM = "$STREAM/current-states"

private const val PROTOTYPES_STREAM = "$STREAM/prototypes"

private const val HEALTH = "/actuator/health"

/**
 * The UUID is written in its toString form, so action "pay" gives
 * "/api/engine/protocols/<protocolId>/actions/pay".
 */
internal fun doSelectActionURI(
    protocolId: UUID,
    action: String,
) = "$PROTOCOLS/$protocolId/actions/$action"

/**
 * partyName is inserted into the path as given.
 */
internal fun changeProtocolAccessURI(
    protocolId: UUID,
    partyName: String,
) = "$PROTOCOLS/$protocolId/access/$partyName"
