/*
 * Reads string-keyed values from a database through a MyBatis mapper of the given class. Lookups
 * and counts each run in their own auto-commit session that closes before the call returns.
 * Whole-table reads instead return a lazy stream over a database cursor, whose session stays open
 * until the caller closes the stream.
 */
package com.valrenia.platform.storage.persistent

import com.valrenia.platform.storage.StoreReader
import com.valrenia.platform.storage.persistent.postgresql.BaseMapper
import org.apache.ibatis.cursor.Cursor
import org.apache.ibatis.session.SqlSessionFactory
import java.util.stream.Stream
import java.util.stream.StreamSupport

open class SqlImmutableStore<V, M : BaseMapper<V>>(
    private val sessionFactory: SqlSessionFactory,
    private val mapperClass: Class<M>,
) : StoreReader<String, V> {
    /**
     * The session is opened with auto-commit on, and use closes it even if the mapper call throws.
     */
    private fun <R> inSession(f: M.() -> R): R = sessionFactory.openSession(true).use { session ->
        val mapper = session.getMapper(mapperClass)
        mapper.f()
    }

    // The session stays open until the returned stream is closed.
    private fun <R> openStream(provider: M.() -> Cursor<R>): Stream<R> {
        // Auto-commit is off here; if the caller never closes the stream, the session and its
        // cursor are never released.
        val session = sessionFactory.openSession(false)
        val mapper = session.getMapper(mapperClass)
        val cursor = mapper.provider()
        val stream = StreamSupport.stream(cursor.spliterator(), false)
        stream.onClose { session.close() }
        return stream
    }

    override fun has(key: String) = inSession { containsById(key) }

    override fun get(key: String): V? = inSession { selectById(key) }

    override fun pairs(): Stream<Pair<String, V>> = openStream { selectAll() }

    override fun values(): Stream<V> = openStream { selectAllValues() }

    override fun size(): Long = inSession { countAll() }

    /**
     * Only the value half of each returned pair is kept, and collecting into a set merges equal
     * values.
     */
    override fun getByKeys(keys: Set<String>) = inSession { selectByIds(keys).map { it.second }.toSet() }
}
