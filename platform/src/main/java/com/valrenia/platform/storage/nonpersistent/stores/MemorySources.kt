/*
 * Records source files in three transaction-scoped maps: each command's path-to-file-id map, each
 * file id's contents, and the latest details for each path. insert writes all three under a fresh
 * random id, so earlier versions stay readable by id while lookups by path see only the newest.
 * Any transaction that is not a MemoryTransaction fails the cast.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.SourceFileDetails
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction
import java.util.LinkedHashMap
import java.util.UUID

@Suppress("UNCHECKED_CAST")
class MemorySources {
    private val commandIdToFiles = KVStore<CommandId, Map<String, UUID>>()
    private val fileIdToFile = KVStore<UUID, SourceFile>()
    private val currentPathToDetails = KVStore<String, SourceFileDetails>()

    fun selectByCommandId(
        tx: Transaction,
        commandId: CommandId,
    ): Map<String, UUID> {
        tx as MemoryTransaction
        // An unknown command gives an empty map, not null.
        return tx.asMap(commandIdToFiles)[commandId] ?: emptyMap()
    }

    fun selectAllLatestSources(tx: Transaction): List<SourceFileDetails> {
        tx as MemoryTransaction
        return tx.asMap(currentPathToDetails).toSortedMap().values.stream().toList()
    }

    fun selectAllLatestNplContribSources(tx: Transaction): List<SourceFileDetails> {
        tx as MemoryTransaction
        // Gives the same result as selectAllLatestSources: every path's latest details, ordered by
        // path.
        return tx.asMap(currentPathToDetails).toSortedMap().values.stream().toList()
    }

    fun selectById(
        tx: Transaction,
        fileId: UUID,
    ): SourceFile? {
        tx as MemoryTransaction
        return tx.asMap(fileIdToFile)[fileId]
    }

    fun insert(
        tx: Transaction,
        sourceFile: SourceFile,
        commandId: CommandId,
    ) {
        tx as MemoryTransaction
        val fileId = UUID.randomUUID()
        val sourceFileDetails = SourceFileDetails(sourceFile, fileId, commandId)
        val filesByCommand = tx.asMap(commandIdToFiles)

        // Map.plus below builds a new map, so the stored map is replaced rather than mutated, and
        // the order in which paths were added is kept.
        val files = filesByCommand.get(commandId) ?: LinkedHashMap<String, UUID>()

        // Inserting the same path twice for one command points it at the newer id, while the older
        // file stays reachable in fileIdToFile.
        filesByCommand.put(commandId, files + Pair(sourceFile.path, fileId))
        tx.asMap(fileIdToFile)[fileId] = sourceFile
        tx.asMap(currentPathToDetails)[sourceFile.path] = sourceFileDetails
    }

    fun truncate(tx: Transaction) {
        tx as MemoryTransaction
        tx.asMap(commandIdToFiles).clear()
        tx.asMap(fileIdToFile).clear()
        tx.asMap(currentPathToDetails).clear()
    }
}
