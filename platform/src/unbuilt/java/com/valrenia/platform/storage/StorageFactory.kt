/*
 * Builds in-memory stores outside Spring; each call returns a new object, typed as the kernel
 * storage, state store or task store interface.
 */
package com.valrenia.platform.storage

import com.valrenia.platform.storage.nonpersistent.MemoryStateStoreImpl
import com.valrenia.platform.storage.nonpersistent.MemoryTaskStoreImpl
import com.valrenia.platform.storage.nonpersistent.raw.RawKernelStorage

object StorageFactory {

    fun inMemoryStorage(): KernelStorage = RawKernelStorage()
    fun statesStore(): StateStore = MemoryStateStoreImpl()
    fun taskStore(): TaskStore = MemoryTaskStoreImpl()
}
