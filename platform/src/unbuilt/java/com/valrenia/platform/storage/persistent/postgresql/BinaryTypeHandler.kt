/*
 * Turns a pair of byte conversion functions into a MyBatis type handler, so values of T are stored
 * in and read from columns as byte arrays. The three read overloads decode with fromBytes, and the
 * single write encodes with toBytes.
 */
package com.valrenia.platform.storage.persistent.postgresql

import java.sql.CallableStatement
import java.sql.PreparedStatement
import java.sql.ResultSet

import org.apache.ibatis.type.BaseTypeHandler
import org.apache.ibatis.type.JdbcType

class BinaryTypeHandler<T : Any>(
    private val toBytes: (T) -> ByteArray,
    private val fromBytes: (ByteArray) -> T,
) : BaseTypeHandler<T>() {
    override fun getNullableResult(
        rs: ResultSet,
        columnName: String,
    ): T = fromBytes(rs.getBytes(columnName))

    override fun getNullableResult(
        rs: ResultSet,
        columnIndex: Int,
    ): T = fromBytes(rs.getBytes(columnIndex))

    override fun getNullableResult(
        cs: CallableStatement,
        columnIndex: Int,
    ): T = fromBytes(cs.getBytes(columnIndex))

    /**
     * BaseTypeHandler calls this only for non-null parameters. The jdbcType argument is ignored,
     * and the value is always bound with setBytes.
     */
    override fun setNonNullParameter(
        ps: PreparedStatement,
        i: Int,
        parameter: T,
        jdbcType: JdbcType,
    ) = ps.setBytes(i, toBytes(parameter))
}
