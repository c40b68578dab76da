/*
 * Backs TaskStore with the inherited in-memory map of Task values.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.dpl.lang.Task
import com.valrenia.platform.storage.TaskStore

class MemoryTaskStoreImpl : TaskStore, AbstractMemoryStoreImpl<String, Task>() {
    override fun put(key: String, value: Task, meta: Long?): Boolean {
        // Ignores meta and reuses the base put's change check.
        return super.put(key, value)
    }
}
