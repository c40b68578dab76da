/*
 * Adds to the base mapper for ProtocolState one write that takes an explicit version and a
 * nullable offset id with no default.
 */
package com.valrenia.platform.storage.persistent.postgresql

import com.valrenia.dpl.lang.ProtocolState

interface ProtocolStateMapper : BaseMapper<ProtocolState> {
    fun insertOrUpdateVersioned(
        id: String,
        value: ProtocolState,
        version: Long,
        offsetId: Long?,
    ): Int
}
