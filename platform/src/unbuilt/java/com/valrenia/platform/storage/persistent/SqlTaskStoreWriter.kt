/*
 * Deletes and upserts tasks through a mapper bound to a caller-owned session, which the caller
 * must commit and close.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.dpl.lang.Task
import com.valrenia.platform.storage.TaskStoreWriter
import com.valrenia.platform.storage.persistent.postgresql.TaskMapper
import org.apache.ibatis.session.SqlSession

class SqlTaskStoreWriter(session: SqlSession) : TaskStoreWriter {
    private val mapper = session.getMapper(TaskMapper::class.java)

    /**
     * Returns false when the mapper reports no deleted row, such as for an unknown key.
     */
    override fun delete(key: String) = mapper.deleteById(key) > 0

    override fun put(
        key: String,
        value: Task,
        meta: Long?,
    ) = mapper.insertOrUpdate(key, value, meta) > 0
}
