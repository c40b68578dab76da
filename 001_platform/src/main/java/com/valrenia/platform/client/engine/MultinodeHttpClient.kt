package com.valrenia.platform.client.engine

import java.util.UUID

private const val ENGINE = "/api/engine"
private const val PROTOCOLS = "$ENGINE/protocols"
private const val TOKENS = "$ENGINE/tokens"
private const val REVOKE = "$TOKENS/revoked"
private const val HEALTH = "/actuator/health"

/**
 * Yields "/api/engine/protocols/<protocolId>/token-bindings/<notification>". The notification is
 * inserted as given.
 */
private fun bindTokenURI(
    protocolId: UUID,
    notification: String,
) =
    "$PROTOCOLS/$protocolId/token-bindings/$notification"
