/*
 * Runs the check query from CheckStatusMapper in a short-lived auto-commit session and returns its
 * integer result.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.platform.storage.persistent.postgresql.CheckStatusMapper
import org.apache.ibatis.session.SqlSessionFactory

public open class DBStatusChecker(private val sessionFactory: SqlSessionFactory) {
    public fun check(): Int =
        sessionFactory.openSession(true).use {
            it.getMapper(CheckStatusMapper::class.java).check()
        }
}
