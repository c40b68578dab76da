/*
 * Assembles a kernel held entirely in memory: each kernel interface is delegated to a
 * memory-backed implementation, and all of them are built on one shared MemoryStores instance.
 * Reads, writes, tasks, messages and anonymization therefore see the same data. Proto lookups go
 * through one shared protoCache. The listener exposes the stores' change streams.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.Task
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.KernelAmqpMessages
import com.valrenia.platform.storage.KernelAnonymization
import com.valrenia.platform.storage.KernelMessages
import com.valrenia.platform.storage.KernelMultinodeTokens
import com.valrenia.platform.storage.KernelNplRegistry
import com.valrenia.platform.storage.KernelReaders
import com.valrenia.platform.storage.KernelTasks
import com.valrenia.platform.storage.ProtoCache
import com.valrenia.platform.storage.Provisioner
import com.valrenia.platform.storage.ReadKernel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.WriteKernel
import com.valrenia.platform.storage.nonpersistent.stores.MemoryStores
import java.time.Clock
import java.time.Instant

/**
 * The default protoCache reads from whichever stores was passed in, so supplying only a custom
 * MemoryStores still keeps the cache and every delegate on the same data.
 */
open class MemoryKernel(
    private val clock: Clock = Clock.systemUTC(),
    val stores: MemoryStores = MemoryStores(),
    override val protoCache: ProtoCache = ProtoCache { tx: Transaction, protoId: ProtoId ->
        stores.protos.get(tx, protoId)
    },
) : Kernel,
    Provisioner by MemoryProvisioner(stores.sources, stores.protos, protoCache),
    KernelNplRegistry by MemoryKernelNplRegistry(stores.sources, stores.protos),
    ReadKernel by MemoryReadKernel(protoCache, stores.states, clock),
    WriteKernel by MemoryWriteKernel(stores),
    KernelReaders by MemoryKernelReaders(stores.commands, stores.states, stores.notifications),
    KernelTasks by MemoryKernelTasks(stores.tasks),
    KernelMultinodeTokens by MemoryKernelMultinodeTokens(stores.multinodeTokens),
    KernelMessages by MemoryKernelMessages(stores.messages),
    KernelAmqpMessages by MemoryKernelAmqpMessages(stores.amqpMessages),
    KernelAnonymization by MemoryKernelAnonymization(stores.states) {
    // Created once per kernel, from the streams the stores return at construction time.
    val listener = MemoryListener(
        stores.notifications.notifications(),
        stores.protos.protos(),
        stores.commands.commands(),
        stores.states.historicalStates(),
        stores.tasks.taskStateChanges(),
        stores.messages.messages(),
    )

    // Read as kernel.time by the migration session; its JVM name keeps it apart from getTime().
    @get:JvmName("time")
    val time: Instant get() = getTime()

    // Only cached protos are dropped; store contents stay, and later lookups reload from
    // stores.protos.
    override fun clearCaches() {
        protoCache.clear()
    }

    // Passes the task to the task store under the caller's transaction.
    fun reEmitTask(tx: Transaction, task: Task) {
        stores.tasks.reEmit(tx, task)
    }
}
