/*
 * Implements KernelNplRegistry by forwarding each read to in-memory stores: source files go to one
 * MemorySources, protos to MemoryProtos, and contrib library sources to an optional second
 * MemorySources. Every method passes the caller's Transaction through unchanged. getProtos is
 * built on getProtosFromSequence, reading from sequence 0 and keeping only protos of the requested
 * class.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.SourceFileDetails
import com.valrenia.npl.lang.Type
import com.valrenia.platform.storage.KernelNplRegistry
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryProtos
import com.valrenia.platform.storage.nonpersistent.stores.MemorySources
import java.util.UUID
import java.util.stream.Stream
import kotlin.reflect.KClass

class MemoryKernelNplRegistry(
    private val sources: MemorySources,
    private val protos: MemoryProtos,
    private val nplContribSources: MemorySources? = null,
) : KernelNplRegistry {
    override fun getSource(
        tx: Transaction,
        fileId: UUID,
    ): SourceFile? = sources.selectById(tx, fileId)

    override fun getSourcePathIds(
        tx: Transaction,
        commandId: CommandId,
    ): Map<String, UUID> = sources.selectByCommandId(tx, commandId)

    override fun getAllLatestSources(tx: Transaction): List<SourceFileDetails> = sources.selectAllLatestSources(tx)

    /**
     * The contrib store defaults to null, and in that case this returns an empty list instead of
     * failing.
     */
    override fun getAllNplContribLibSources(tx: Transaction): List<SourceFileDetails> =
        nplContribSources?.selectAllLatestNplContribSources(tx) ?: emptyList()

    override fun getLatestProtoId(tx: Transaction): ProtoId? = protos.getLatestProtoId(tx)

    @Suppress("UNCHECKED_CAST")
    override fun <T : Proto<*>> getProtos(
        tx: Transaction,
        type: KClass<T>,
    ): Stream<Sequenced<T>> {
        // Starts at sequence 0 via getProtosFromSequence, so the type filter applies to everything
        // the store returns from that point on.
        val allProtos = getProtosFromSequence(tx, sequence = 0)
        // The unchecked cast holds for the stream's elements because only values that pass
        // type.isInstance remain.
        return allProtos.filter { type.isInstance(it.value) } as Stream<Sequenced<T>>
    }

    override fun getProtosBySequences(
        tx: Transaction,
        sequences: List<Long>,
    ): List<Sequenced<Proto<Type>>> = protos.selectBySequences(tx, sequences)

    override fun getProtosFromSequence(
        tx: Transaction,
        sequence: Long,
    ): Stream<Sequenced<Proto<Type>>> = protos.selectFromSequence(tx, sequence)
}
