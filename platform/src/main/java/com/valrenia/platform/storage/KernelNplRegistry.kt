package com.valrenia.platform.storage

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.SourceFileDetails
import com.valrenia.npl.lang.Type
import java.util.UUID
import java.util.stream.Stream
import kotlin.reflect.KClass

/**
 * Provides a means to access a Library archive, an entity which we upload as a Library version
 */
interface KernelNplRegistry {
    /**
     * Fetches a given source file
     *
     * @param tx the transaction to connect to
     * @param fileId the file's Id
     * @return returns the source file when found or null when the file does not exist.
     */
    fun getSource(
        tx: Transaction,
        fileId: UUID,
    ): SourceFile?

    fun getSourcePathIds(
        tx: Transaction,
        commandId: CommandId,
    ): Map<String, UUID>

    /**
     * Returns metadata objects describing the latest source files uploaded for this Library Archive Context
     * for every source path. Files belonging to the "nsl-contrib-lib" source path **are** excluded.
     *
     * @param tx the transaction to connect to
     * @return the latest source files details for every source path
     */
    fun getAllLatestSources(tx: Transaction): List<SourceFileDetails>

    /**
     * Returns metadata objects describing the latest source files uploaded for this Library Archive Context
     * for the source path "nsl-contrib-lib". Only Library (i.e. .nsl) files are included; all other files
     * belonging to that source path are filtered out.
     *
     * @param tx the transaction to connect to
     * @return the latest source files details for the "nsl-contrib-lib" source path
     */
    fun getAllNplContribLibSources(tx: Transaction): List<SourceFileDetails>

    /**
     * Fetches the latest Proto Id in an archive context
     *
     * @param tx the connected database session
     * @return returns Proto Id if database is populated; null if the database is empty
     */
    fun getLatestProtoId(tx: Transaction): ProtoId?

    /**
     * Returns existing Protos from a Library archive. Returns the list of the Protos of the specified [type].
     * If the type is [Type], all available Protos are returned.
     *
     * @param tx the connected database session
     * @param type the Proto class
     * @return list of the Protos of the specified [type]
     */
    fun <T : Proto<*>> getProtos(
        tx: Transaction,
        type: KClass<T>,
    ): Stream<Sequenced<T>>

    /**
     * Returns Protos from a creation sequence in an archive. Protos with exactly the sequence are NOT included.
     */
    fun getProtosFromSequence(
        tx: Transaction,
        sequence: Long,
    ): Stream<Sequenced<Proto<Type>>>

    /**
     * Returns Protos in a creation sequence in an archive.
     */
    fun getProtosBySequences(
        tx: Transaction,
        sequences: List<Long>,
    ): List<Sequenced<Proto<Type>>>
}
