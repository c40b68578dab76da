package com.valrenia.platform.engine.services.multinode

import com.valrenia.npl.lang.ProtocolId
import java.util.UUID

/**
 * Indicates that the protocol with the given id does not exist.
 */
class ProtocolNotFoundException(
    id: UUID,
) : Exception("No such protocol instance: $id") {
    /**
     * Uses the ProtocolId's uuid, so the message shows the same bare UUID either way.
     */
    constructor(id: ProtocolId) : this(id.uuid)
}
