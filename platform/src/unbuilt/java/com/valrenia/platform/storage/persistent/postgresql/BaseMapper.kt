/*
 * Generic mapper for values keyed by string ids. The bulk reads return MyBatis cursors, which
 * stream rows lazily and are closeable, instead of loading whole lists.
 */
package com.valrenia.platform.storage.persistent.postgresql

import org.apache.ibatis.cursor.Cursor

interface BaseMapper<V> {
    fun selectById(id: String): V?

    fun containsById(id: String): Boolean

    fun deleteById(id: String): Int

    fun deleteAll(): Long

    fun countAll(): Long

    fun selectAllValues(): Cursor<V>

    fun selectAll(): Cursor<Pair<String, V>>

    fun selectByIds(collection: Set<String>): Cursor<Pair<String, V>>
}
