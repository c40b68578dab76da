/*
 * Derives the current tag by passing the string form of the kernel's latest proto id to
 * TaggerUtils.tag, yielding null when there is no such id.
 */
package com.valrenia.platform.engine.services.management

import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Transaction

class TagService(private val kernel: Kernel) {
    fun getCurrentTag(tx: Transaction): Tag? {
        return kernel.getLatestProtoId(tx)?.toString()?.let { TaggerUtils.tag(it) }
    }
}
