/*
 * Extends MyBatis's pooled data source so both getConnection overloads go through one wrapper. The
 * wrapper reads the pool's wait counter before and after the real call and logs a warning when the
 * counter grew.
 */
package com.valrenia.platform.storage.persistent.postgresql

import java.sql.Connection
import java.util.Properties

import org.apache.ibatis.datasource.pooled.PooledDataSource

internal class LoggingPooledDataSource(
    driver: String,
    url: String,
    driverProperties: Properties,
) : PooledDataSource(driver, url, driverProperties) {
    override fun getConnection(): Connection = logGetConnection { super.getConnection() }

    override fun getConnection(
        username: String?,
        password: String?,
    ): Connection = logGetConnection { super.getConnection(username, password) }

    private fun logGetConnection(delegate: () -> Connection): Connection {
        // The counter is read under the poolState lock, the same object the pool uses to guard its
        // state.
        fun waitCount(): Long = synchronized(poolState) { poolState.hadToWaitCount }

        val before = waitCount()
        return delegate().also {
            // The counter is shared by the whole pool, so a wait by another thread between the two
            // reads can also trigger the warning here.
            val diff = waitCount() - before
            if (diff > 0) {
                logger.warn {
                    "database connection pool was exhausted and had to wait for a connection"
                }
            }
        }
    }
}
