/*
 * Manages deployed code. Deployment-metadata reads and writes go straight to KernelManagement, and
 * an uploaded archive is deployed either through a migration run or by provisioning its .npl
 * files. Stored sources and protocol protos are read from the Kernel, with proto lookups narrowed
 * to the tag TagService reports as current. The three-argument constructor leaves the migration
 * dependencies null, so both deploy methods fail their checks on an instance built that way.
 */
package com.valrenia.platform.engine.services.management

import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.Source
import com.valrenia.npl.lang.SourceFileDetails
import com.valrenia.npl.migration.NPLMigrationService
import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.platform.engine.services.config.NPLMigrationConfiguration
import com.valrenia.platform.migration.dsl.SourceBundle
import com.valrenia.platform.storage.DeploymentMetadata
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.KernelManagement
import com.valrenia.platform.storage.Transaction

import java.nio.file.Path

import kotlin.text.Charsets

import org.apache.commons.vfs2.FileExtensionSelector
import org.apache.commons.vfs2.FileObject

class CodeStoreService(
    private val kernel: Kernel,
    private val management: KernelManagement,
    private val tagService: TagService,
    private val nplMigrationService: NPLMigrationService?,
    private val nplMigrationConfiguration: NPLMigrationConfiguration?,
    private val engineVersion: String?,
) {
    constructor(
        kernel: Kernel,
        management: KernelManagement,
        tagService: TagService,
    ) : this(kernel, management, tagService, null, null, null)

    fun getAllDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): List<DeploymentMetadata> {
        return management.getAllDeploymentMetadata(tx, userId)
    }

    fun getLatestDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): DeploymentMetadata? {
        return management.getLatestDeploymentMetadata(tx, userId)
    }

    fun saveDeploymentMetadata(
        tx: Transaction,
        userId: String,
        gitPath: String?,
        gitCommit: String?,
        uploadOrigin: String?,
    ) {
        management.insertDeploymentMetadata(tx, userId, gitPath, gitCommit, uploadOrigin)
    }

    fun deploySourcesWithMigration(
        tx: Transaction,
        archive: FileObject,
    ) {
        // Besides failing fast, these checks smart-cast the nullable properties so the calls below
        // can use them directly.
        check(nplMigrationService != null) { "Cannot run migrations without an NPLMigrationService." }
        check(nplMigrationConfiguration != null) { "Cannot run migrations without NPLMigrationConfiguration." }
        check(engineVersion != null) { "Cannot run migrations without engine version." }

        // An archive holding a single top-level folder uses that folder as its root
        val rootFolder =
            if (archive.children.size == 1 && archive.children[0].isFolder) {
                archive.children[0]
            } else {
                archive
            }

        val runnerConfig =
            nplMigrationConfiguration.toRunnerConfiguration(
                migrationBundle = rootFolder,
                engineVersion = engineVersion,
            )
        nplMigrationService.run(tx, runnerConfig)
    }

    fun deploySourcesWithoutMigration(
        tx: Transaction,
        archive: FileObject,
        tag: Tag?,
    ) {
        // Only the service is needed here; the migration configuration and engine version may be
        // null.
        check(nplMigrationService != null) { "Cannot run migrations without an NPLMigrationService." }
        // Selects files with the npl extension anywhere below the archive, not just at its top
        // level.
        val nplFiles = archive.findFiles(FileExtensionSelector("npl"))
        val nplSources =
            nplFiles.map {
                val sourceFileContent = it.content.getString(Charsets.UTF_8)
                // The path comes from the file object's name inside the archive's file system, not
                // from local disk.
                val sourceFilePath = Path.of(it.name.path)

                Source.create(sourceFileContent, sourceFilePath)
            }
        val sourceBundle = SourceBundle(nplSources, tag = tag)
        nplMigrationService.provision(tx, sourceBundle)
    }

    fun getSources(
        tx: Transaction,
        tag: Tag,
    ): List<SourceFileDetails> {
        // Loads every latest source and filters in memory, keeping those whose path TaggerUtils
        // maps to the requested tag.
        return kernel.getAllLatestSources(tx).filter { TaggerUtils.tag(it.sourceFile.path) == tag }
    }

    fun getNplContribListSources(tx: Transaction): List<SourceFileDetails> {
        return kernel.getAllNplContribLibSources(tx)
    }

    fun getProtocolProtosInPackage(
        tx: Transaction,
        packagePath: String,
    ): List<ProtocolProto> {
        // use closes what getProtos returns once its entries are copied into a list.
        val protocolProtos = kernel.getProtos(tx, ProtocolProto::class).use { it.toList() }
        val currentTag = tagService.getCurrentTag(tx)
        // When there is no current tag, the equality test keeps only protos whose tag is also
        // null.
        return protocolProtos
            .map { it.value }
            .filter { it.protoId.qualifiedPath == packagePath && it.protoId.tag == currentTag }
    }

    fun clearDeployments(tx: Transaction) {
        // Tables are truncated before caches are cleared, so no cached entry outlives the rows it
        // came from.
        management.truncateUserTables(tx)
        clearCaches()
    }

    fun clearCaches() {
        kernel.clearCaches()
    }
}
