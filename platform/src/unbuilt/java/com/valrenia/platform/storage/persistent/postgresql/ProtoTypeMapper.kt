/*
 * Extends the base mapper for Proto values with two write methods. Each takes an id, a value and
 * an optional offset id that defaults to null.
 */
package com.valrenia.platform.storage.persistent.postgresql

import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.Type

interface ProtoTypeMapper : BaseMapper<Proto<out Type>> {
    fun insertOrUpdate(
        id: String,
        value: Proto<out Type>,
        offsetId: Long? = null,
    ): Int

    fun insertIfAbsent(
        id: String,
        value: Proto<out Type>,
        offsetId: Long? = null,
    ): Int
}
