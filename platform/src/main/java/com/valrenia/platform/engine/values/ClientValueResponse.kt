package com.valrenia.platform.engine.values

import java.util.UUID

/**
 * Represents the response something that returns something on the engine.
 *
 * @property result the result of the command.
 * @property commandId the ID of the executed command.
 * @property resultingStates all affected protocol instances.
 */
public data class ClientValueResponse(
    val result: ClientValue,
    val commandId: UUID,
    val resultingStates: List<ClientVersionedProtocolState>,
)
