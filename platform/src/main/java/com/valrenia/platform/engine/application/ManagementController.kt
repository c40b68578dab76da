/*
 * Handles code deployment and inspection under /management. Both deploy routes go through
 * deploy(). It copies the upload to a temporary zip file and opens it as a Commons VFS zip file
 * system. It then runs the given CodeStoreService call and a metadata record in one transaction,
 * and runs analysis afterwards in a second transaction. The analysis and metadata routes map
 * storage results into API models. Deployment metadata is looked up by the user id of the caller.
 */
package com.valrenia.platform.engine.application

import com.valrenia.platform.api.models.AnalysisReport
import com.valrenia.platform.api.models.ApiDeploymentMetadata
import com.valrenia.platform.api.models.Deprecation
import com.valrenia.platform.api.models.DeprecationsForSourceFile
import com.valrenia.platform.api.models.IdType
import com.valrenia.platform.engine.services.management.CodeAnalyserService
import com.valrenia.platform.engine.services.management.CodeStoreService
import com.valrenia.platform.storage.DeploymentMetadata
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.TransactionManager
import java.nio.file.Files
import org.apache.commons.vfs2.FileObject
import org.apache.commons.vfs2.VFS
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RequestPart
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/** The `/management` routes (ManagementHttpClient): deploy a zip of NPL sources, clear, analysis, deployment metadata per user. */
@RestController
@RequestMapping("/management")
class ManagementController(
    private val tm: TransactionManager,
    private val codeStore: CodeStoreService,
    private val analyser: CodeAnalyserService,
) {
    /** A bundle with migrations (the migration descriptor names the tags). */
    @PostMapping("/application")
    fun deployWithMigrations(@RequestPart("archive") archive: MultipartFile) = deploy(archive) { tx, zip -> codeStore.deploySourcesWithMigration(tx, zip) }

    /** Sources that replace the application's contents, under [tag]. */
    @PostMapping("/application/contents")
    fun deployWithoutMigrations(@RequestPart("archive") archive: MultipartFile, @RequestParam(required = false) tag: String?) =
        deploy(archive) { tx, zip -> codeStore.deploySourcesWithoutMigration(tx, zip, tag) }

    /**
     * Clears the deployments in one write transaction.
     */
    @DeleteMapping("/application/contents")
    fun clear() = tm.run { codeStore.clearDeployments(it) }

    @GetMapping("/analysis")
    fun analysis(@RequestParam(required = false) forceAnalysis: Boolean?): AnalysisReport =
        AnalysisReport().apply {
            // Each source file that analysis returns becomes one entry, holding its path, file id
            // and converted warnings.
            deprecationReport =
                tm.read { analyser.deprecations(it, forceAnalysis == true) }.map { (file, warnings) ->
                    DeprecationsForSourceFile().apply {
                        filename = file.sourceFile.path
                        fileId = file.fileId
                        deprecations =
                            warnings.map { w ->
                                Deprecation().apply {
                                    message = w.description
                                    line = w.sourceInfo.line
                                    snippet = file.sourceFile.content.lines().getOrElse(w.sourceInfo.line - 1) { "" }.trim()
                                }
                            }
                    }
                }
        }

    @GetMapping("/application/deployment-metadata")
    fun metadata(): List<ApiDeploymentMetadata> {
        // Lists only the metadata recorded for the calling user's id.
        val user = caller().userId
        return tm.read { codeStore.getAllDeploymentMetadata(it, user) }.map(::toApi)
    }

    @GetMapping("/application/deployment-metadata/latest")
    fun latestMetadata(): ApiDeploymentMetadata {
        val user = caller().userId
        // If the user has no metadata, this throws NoSuchItemException with the user id.
        return toApi(tm.read { codeStore.getLatestDeploymentMetadata(it, user) } ?: throw NoSuchItemException(IdType.ENVIRONMENTID, user))
    }

    /** Deploys the archive, records who deployed it, and analyses the deployed code again. */
    private fun deploy(archive: MultipartFile, block: (Transaction, FileObject) -> Unit) {
        val user = caller().userId
        // Each request gets its own temporary file, so concurrent uploads do not share a path.
        val file = Files.createTempFile("deployment", ".zip")
        try {
            archive.transferTo(file)
            // The zip: URI lets VFS read the archive's entries in place, without unpacking them.
            val zip = VFS.getManager().resolveFile("zip:${file.toUri()}")
            try {
                // The deployment and its metadata record run in the same transaction, and when
                // block throws, the metadata is never saved.
                tm.run { tx ->
                    block(tx, zip)
                    // The git path and commit are left null, and "api" is recorded as the upload
                    // origin.
                    codeStore.saveDeploymentMetadata(tx, user, null, null, "api")
                }
            } finally {
                // The zip file system is closed whether or not the transaction succeeds, before
                // the temporary file is deleted below.
                VFS.getManager().closeFileSystem(zip.fileSystem)
            }
            // Analysis runs in a transaction of its own, and only after the deploy transaction has
            // returned without throwing.
            tm.run { analyser.analyse(it) }
        } finally {
            // The temporary file is removed on every path, including a failed transfer or
            // deployment.
            Files.deleteIfExists(file)
        }
    }

    /**
     * Null git path, commit or origin becomes an empty string.
     */
    private fun toApi(m: DeploymentMetadata) =
        ApiDeploymentMetadata().apply {
            userId = m.userId
            gitPath = m.gitPath.orEmpty()
            gitCommit = m.gitCommit.orEmpty()
            uploadOrigin = m.uploadOrigin.orEmpty()
        }
}
