/*
 * Writes protos under string keys; put and putIfAbsent each return a Boolean result.
 */
package com.valrenia.platform.storage

import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.Type

interface ProtoTypeStoreWriter {
    fun put(key: String, value: Proto<out Type>): Boolean

    fun putIfAbsent(key: String, value: Proto<out Type>): Boolean
}
