/*
 * Stores protocol states through a caller-owned session and returns true when the mapper reports
 * at least one affected row.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.platform.storage.StateStoreWriter
import com.valrenia.platform.storage.persistent.postgresql.ProtocolStateMapper
import org.apache.ibatis.session.SqlSession

class SqlStateStoreWriter(session: SqlSession) : StateStoreWriter {
    private val mapper = session.getMapper(ProtocolStateMapper::class.java)

    override fun put(
        key: String,
        value: ProtocolState,
        meta: Long?,
    ) = mapper.insertOrUpdateVersioned(key, value, value.version, meta) > 0
}
