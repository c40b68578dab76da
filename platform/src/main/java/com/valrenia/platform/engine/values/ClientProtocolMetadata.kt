/*
 * Records a protocol's id plus when and by which users it was created and last modified.
 */
package com.valrenia.platform.engine.values

import java.time.Instant
import java.util.UUID

@MustBePublic
data class ClientProtocolMetadata(
    val protocolId: UUID,
    val created: Instant,
    val creatorUserIds: List<String>,
    val modified: Instant,
    val modifierUserIds: List<String>
)
