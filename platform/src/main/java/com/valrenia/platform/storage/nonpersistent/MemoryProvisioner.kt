/*
 * Writes a migration's compiled protos and source files into the in-memory stores within the
 * caller's transaction. Protos are stored one by one in ProtoComparator order, and each one's
 * cache entry is invalidated right after it is written. Source files are inserted afterwards under
 * the migrate command's id.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.Migrate
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.runtime.ProtoOverwriteErrorException
import com.valrenia.platform.storage.ProtoCache
import com.valrenia.platform.storage.ProtoComparator
import com.valrenia.platform.storage.Provisioner
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryProtos
import com.valrenia.platform.storage.nonpersistent.stores.MemorySources
import com.valrenia.platform.values.serialization.CompiledType

internal class MemoryProvisioner(
    private val sources: MemorySources,
    private val protoStore: MemoryProtos,
    private val protoCache: ProtoCache,
) : Provisioner {
    override fun provision(
        tx: Transaction,
        command: Migrate,
        sourceFiles: List<SourceFile>,
        types: Set<CompiledType>,
        protos: List<Proto<*>>,
        overwriteExisting: Boolean,
    ) {
        // Chosen once per call: with overwriteExisting the proto is upserted, otherwise insert
        // must report a new entry or the call stops with ProtoOverwriteErrorException.
        val putProto: MemoryProtos.(ProtoId, Proto<*>) -> Unit =
            if (overwriteExisting) {
                { protoId: ProtoId, value: Proto<*> ->
                    upsert(tx, protoId, value)
                }
            } else {
                { protoId: ProtoId, value: Proto<*> ->
                    if (!insert(tx, protoId, value)) {
                        throw ProtoOverwriteErrorException(protoId)
                    }
                }
            }

        // A throw here leaves the earlier protos written and invalidated, and no source files
        // inserted.
        protos.sortedWith(ProtoComparator()).forEach { proto: Proto<*> ->
            putProto(protoStore, proto.protoId, proto)
            protoCache.invalidate(proto.protoId)
        }

        sourceFiles.forEach { sourceFile: SourceFile ->
            sources.insert(tx, sourceFile, command.id)
        }
    }
}
