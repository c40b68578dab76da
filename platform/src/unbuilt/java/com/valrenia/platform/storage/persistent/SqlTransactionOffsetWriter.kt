/*
 * Writes the transaction offset through a mapper on a caller-owned session that the caller must
 * commit.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.platform.storage.TransactionOffsetWriter
import com.valrenia.platform.storage.persistent.postgresql.TransactionOffsetMapper
import org.apache.ibatis.session.SqlSession

class SqlTransactionOffsetWriter(session: SqlSession) : TransactionOffsetWriter {
    private val mapper = session.getMapper(TransactionOffsetMapper::class.java)

    override fun put(offset: Long) {
        // Unlike the other writers, the mapper's row count is ignored and nothing is returned.
        mapper.insertOrUpdate(offset)
    }
}
