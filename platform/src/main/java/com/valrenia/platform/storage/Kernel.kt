/*
 * Combines the storage interfaces into one kernel, adding a shared proto cache and a cache reset.
 */
package com.valrenia.platform.storage

interface Kernel :
    Provisioner,
    KernelNplRegistry,
    ReadKernel,
    WriteKernel,
    KernelReaders,
    KernelTasks,
    KernelMultinodeTokens,
    KernelMessages,
    KernelAmqpMessages,
    KernelAnonymization {
    val protoCache: ProtoCache

    fun clearCaches()
}
