/*
 * Writes proto types through a mapper taken from a session the caller supplies, so the caller
 * commits and closes that session. Each method returns true only when the mapper reports at least
 * one affected row.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.Type
import com.valrenia.platform.storage.ProtoTypeStoreWriter
import com.valrenia.platform.storage.persistent.postgresql.ProtoTypeMapper
import org.apache.ibatis.session.SqlSession

class SqlProtoTypeStoreWriter(session: SqlSession) : ProtoTypeStoreWriter {
    private val mapper = session.getMapper(ProtoTypeMapper::class.java)

    override fun put(
        key: String,
        value: Proto<out Type>,
    ) = mapper.insertOrUpdate(key, value) > 0

    override fun putIfAbsent(
        key: String,
        value: Proto<out Type>,
    ) = mapper.insertIfAbsent(key, value) > 0
}
