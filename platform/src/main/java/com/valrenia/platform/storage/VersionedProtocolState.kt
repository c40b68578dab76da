/*
 * Pairs a protocol id with a numeric version.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.ProtocolId

data class VersionedProtocolState(
    val protocolId: ProtocolId,
    val version: Long,
)
