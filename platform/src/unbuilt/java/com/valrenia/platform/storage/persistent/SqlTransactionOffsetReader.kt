/*
 * Reads the stored transaction offset in a short auto-commit session.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.platform.storage.persistent.postgresql.TransactionOffsetMapper
import org.apache.ibatis.session.SqlSessionFactory

open class SqlTransactionOffsetReader(private val sessionFactory: SqlSessionFactory) {
    fun get(): Long = sessionFactory.openSession(true).use { session ->
        session.getMapper(TransactionOffsetMapper::class.java).offset() ?: 0
    }
}
