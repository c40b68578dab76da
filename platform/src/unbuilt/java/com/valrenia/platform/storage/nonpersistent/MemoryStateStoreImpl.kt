/*
 * Backs StateStore with the inherited in-memory map of ProtocolState values.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.platform.storage.StateStore

class MemoryStateStoreImpl : StateStore, AbstractMemoryStoreImpl<String, ProtocolState>() {
    /**
     * Ignores meta and applies the base put's change check.
     */
    override fun put(key: String, value: ProtocolState, meta: Long?): Boolean {
        val old = this.stash.put(key, value)
        return old == null || old != value
    }
}
