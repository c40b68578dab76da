package com.valrenia.platform.engine.testing.utils

import com.valrenia.npl.migration.definition.ChangeDefinition
import com.valrenia.npl.naming.PackagePathUtils
import com.valrenia.npl.naming.packagePathToNamespace
import java.io.File
import kotlin.random.Random

/**
 * A builder to be used to generate temporary npl migration bundles following
 * the structure of a migration bundle
 *
 * <migrationBundle>
 * - migration.yml
 * - kotlin-script
 *       - script1.kts
 *       - script2.kts
 * - <change1Name>-<projectName1>
 *       - myProtocol.npl
 * - <change2Name>-<projectName1>
 *       - myProtocol.npl
 * - <change2Name>-<projectName2>
 *       - myProtocol.npl
 *       - clientA
 *           - customers.csv
 * - <change3Name>-<projectName1>
 *       - myProtocol.npl
 * - <change3Name>-<projectName2>
 *       - myProtocol.npl
 * - <change3Name>-<projectName3>
 *       - myProtocol.npl
 *       - clientB
 *           - customerData.json
 * </migrationBundle>
 *
 * @param tmp The base directory on which the builder will place the files
 */
class NPLMigrationBundleBuilder(
    tmp: File,
) {
    companion object {
        private const val scriptsDir = "kotlin-script"
        private const val descriptorName = "migration.yml"

        private val standardImports: List<String> =
            listOf(
                "import com.valrenia.npl.lang.*",
                "import com.valrenia.npl.migration.util.mapPrototypesInMigration",
                "import com.valrenia.platform.migration.dsl.*",
                "import java.time.ZonedDateTime",
            )
    }

    /**
     * The directory representing the root migration directory (note this is not the root corresponding to the zip)
     * It is also currently errantly also used as the base directory against which all paths are built for rendering
     */
    private var migrationRootDir: File =
        File(
            tmp,
            "npl${Random.nextLong()}",
        ).apply {
            // java.io.File.deleteOnExit removes a directory only if it is empty at exit, so the
            // generated files and subdirectories are left in place.
            deleteOnExit()
        }

    /**
     * The unique directory containing paths to render
     */
    private val directories: MutableSet<File> = mutableSetOf()

    /**
     * Sources files for rendering associated with their parent directory
     * Currently the paths to the parent directories are absolute and relative to file
     */
    private val sources: MutableSet<Pair<File, SourceFile>> = mutableSetOf()

    /**
     * Adds the migration.yml descriptor to the bundle.
     * This can also be used to explicitly overwrite descriptors
     */
    fun addDescriptor(
        overwrite: Boolean = false,
        yamlText: String,
    ): NPLMigrationBundleBuilder {
        addSource(
            ".",
            SourceFile(
                descriptorName,
                "yml",
                yamlText,
            ),
            overwrite,
        )
        return this
    }

    fun addDescriptor(
        overwrite: Boolean = false,
        yaml: () -> String,
    ): NPLMigrationBundleBuilder {
        addDescriptor(overwrite, yaml())
        return this
    }

    /**
     * Appends to the descriptor to the migration bundle.
     */
    fun appendToExistingDescriptor(yaml: () -> String): NPLMigrationBundleBuilder {
        // This reads the file system, so it only sees a descriptor written by an earlier build().
        // Before that, or when more than one migration.yml exists under the root, the new yaml
        // replaces the registered descriptor instead of extending it.
        val existingDescriptor =
            migrationRootDir
                .walkTopDown()
                .filter { it.name == descriptorName }
                .singleOrNull()

        val newYaml =
            if (existingDescriptor == null) {
                yaml()
            } else {
                existingDescriptor.readText() + System.lineSeparator() + yaml()
            }

        addDescriptor(true, newYaml)
        return this
    }

    /**
     * Adds a directory with the given path to the migration root dir
     */
    fun addDirectory(relativePath: String) {
        val dir = File(migrationRootDir, relativePath)

        // Directories are compared by absolute path so that the same location registered through
        // different relative strings is created once.
        if (directories.none { it.absolutePath == dir.absolutePath }) {
            directories.add(dir)
        }
    }

    /**
     * Adds a `.npl` file with the given `name` to the migration directory.
     *
     * @param changesetName Should match a changeset name as referenced in the migration descriptor
     * @param name The full name of the NPL file.
     * @param text Function providing the contents of the NPL file
     * @param sourcePath The path where the sources can be found, defaults to "npl"
     * @param subPath A possible sub path parameter, defaults to ""
     */
    fun addNPLSource(
        changesetName: String,
        name: String,
        sourcePath: String = "npl",
        subPath: String = "",
        text: () -> String,
    ): NPLMigrationBundleBuilder {
        val changeSetPath = "$sourcePath-$changesetName"
        val relativePath =
            PackagePathUtils.buildPackagePath(
                changeSetPath,
                subPath,
            )

        // The package comes from subPath, or sourcePath when subPath is blank, and never includes
        // the changeset suffix.
        val packageName = (subPath.ifBlank { sourcePath }).packagePathToNamespace()

        return addSource(
            relativePath,
            SourceFile(
                name,
                "npl",
                text(),
                imports = listOf("package $packageName;"),
            ),
            false,
        )
    }

    /**
     * Adds a `kts` file with the given `name` to the migration migration directory
     *
     * @param name The script name
     * @param text A supplier that gets the text content of the script
     */
    fun addScript(
        name: String,
        additionalImports: List<String> = emptyList(),
        text: () -> String,
    ): NPLMigrationBundleBuilder {
        addScript(
            SourceFile(
                name,
                "kts",
                text(),
                imports = standardImports + additionalImports,
            ),
        )

        return this
    }

    /**
     * Flushes the current state of resources managed by the builder.
     * This will result in the returned migration root dir being present on the file system.
     */
    fun build(): File {
        // Directories and files that already exist are reused, and each registered source is
        // rewritten in full on every call.
        createDirectory(migrationRootDir)
        // The scripts directory is always created, even when no script was added.
        addDirectory(scriptsDir)
        directories.forEach { createDirectory(it) }
        sources.forEach {
            val fileName = it.second.fileName
            // The extension is appended only when missing, so "script1" and "script1.kts" both
            // produce "script1.kts".
            createFile(File(it.first, if (fileName.endsWith(".${it.second.fileExt}")) fileName else "$fileName.${it.second.fileExt}"), it.second)
        }
        return migrationRootDir
    }

    /**
     * Computes the yaml onto the bundle
     */
    fun build(yaml: () -> String): File {
        // The descriptor is parsed without validation only to find the directories and scripts to
        // register. The yaml supplier is called again by addDescriptor, so it must return the same
        // text both times.
        val definition = ChangeDefinition.loadUnvalidated(yaml())

        addDescriptor(true, yaml)

        definition.changesets.forEach { changeSet ->
            changeSet.changes.forEach { change ->
                addSourceDirectories(change, changeSet)
                addScriptFiles(change)
            }
        }

        return build()
    }

    /**
     * This rebuilds the bundle and rewrites the current sources over the files from the previous
     * build.
     */
    fun update() {
        build()
    }

    private fun addScript(scriptFile: SourceFile): NPLMigrationBundleBuilder {
        addSource(
            scriptsDir,
            scriptFile,
            false,
        )

        return this
    }

    /**
     * Registers the scripts referenced by the change, reusing a known source or an empty script.
     */
    private fun addScriptFiles(change: ChangeDefinition.Change) {
        // Only Migrate changes reference scripts. Each one becomes an empty script unless a script
        // with that name, with or without ".kts", is found, and addSource keeps any script already
        // registered under the same file name.
        when (change) {
            is ChangeDefinition.NplRun -> emptyList()
            is ChangeDefinition.MigrationRunner -> emptyList()
            is ChangeDefinition.Migrate -> change.scripts
            is ChangeDefinition.NplLoad -> emptyList()
            is ChangeDefinition.Reset -> emptyList()
        }.forEach { script ->
            this.sources
                .singleOrNull { it.second.fileExt == "kts" && it.second.fileName.removeSuffix(".kts") == script.removeSuffix(".kts") }
                ?.second
                .let { it ?: SourceFile(script, "kts", "") }
                .let { addScript(it) }
        }
    }

    private fun addSource(
        dirRelativePath: String,
        sourceFile: SourceFile,
        overwrite: Boolean,
    ): NPLMigrationBundleBuilder {
        val directory = File(migrationRootDir, dirRelativePath)

        if (!overwrite) {
            // Without overwrite, the first source registered under a given directory and file name
            // wins, and later ones are ignored without any signal.
            val alreadyAdded = sources.filter { it.first.absolutePath == directory.absolutePath }.any { it.second.fileName == sourceFile.fileName }

            // TODO: we should get rid of this and be a bit explicit by throwing a file already exists kind of exception
            if (alreadyAdded) return this
        }

        addDirectory(directory.toRelativeString(migrationRootDir))
        // With overwrite, every source registered under this directory is dropped, not only the
        // one sharing the file name, so an overwritten descriptor at "." also discards any other
        // root-level source.
        sources.removeIf { overwrite && it.first.absolutePath == directory.absolutePath }
        sources.add(Pair(directory, sourceFile))
        return this
    }

    /**
     * Registers the source directories of the change, with the first path segment suffixed by the changeset name.
     */
    private fun addSourceDirectories(
        change: ChangeDefinition.Change,
        changeSet: ChangeDefinition.ChangeSet,
    ) {
        when (change) {
            is ChangeDefinition.NplRun -> emptyList()
            is ChangeDefinition.MigrationRunner -> emptyList()
            is ChangeDefinition.Migrate -> change.dirList
            is ChangeDefinition.NplLoad -> change.dirList
            is ChangeDefinition.Reset -> emptyList()
        }.forEach {
            // A dir such as "npl/foo" in changeset "v1" becomes "npl-v1/foo", matching the
            // "$sourcePath-$changesetName" layout used by addNPLSource.
            val dirParts = it.split(File.separator)
            val sourceDir = dirParts.first() + "-" + changeSet.name

            addDirectory("$sourceDir${File.separator}${dirParts.drop(1).joinToString(File.separator)}")
        }
    }

    private fun createDirectory(directory: File) {
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    private fun createFile(
        file: File,
        sourceFile: SourceFile,
    ) {
        if (!file.exists()) {
            file.createNewFile()
        }

        // Imports are written one per line ahead of the contents, so a source without imports
        // starts with an empty line.
        val importStatements = sourceFile.imports.joinToString(System.lineSeparator()) + System.lineSeparator()

        file.writeText(importStatements + sourceFile.contents + System.lineSeparator())
    }

    private data class SourceFile(
        val fileName: String,
        val fileExt: String,
        val contents: String,
        val imports: List<String> = emptyList(),
    )
}
