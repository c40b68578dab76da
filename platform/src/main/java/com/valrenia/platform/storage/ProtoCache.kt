/*
 * Caches protos by id in front of a getter function. A miss loads through the caller's
 * transaction, and an absent proto returns null without being cached.
 */
package com.valrenia.platform.storage

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId

class ProtoCache(private val getter: (Transaction, ProtoId) -> Proto<*>?) {
    companion object {
        private const val PROTO_CACHE_SIZE: Long = 5_000
    }

    private val cache: Cache<ProtoId, Proto<*>> =
        CacheBuilder
            .newBuilder()
            .maximumSize(PROTO_CACHE_SIZE)
            .build<ProtoId, Proto<*>>()

    fun get(
        tx: Transaction,
        protoId: ProtoId,
    ): Proto<*>? =
        try {
            // A null load makes Guava throw InvalidCacheLoadException, so nothing is stored and
            // later calls query the getter again.
            cache.get(protoId) { getter(tx, protoId) }
        } catch (e: CacheLoader.InvalidCacheLoadException) {
            // null was returned meaning Proto does not exist
            null
        }

    fun invalidate(protoId: ProtoId) = cache.invalidate(protoId)

    fun size(): Long = cache.size()

    fun clear() = cache.invalidateAll()
}
