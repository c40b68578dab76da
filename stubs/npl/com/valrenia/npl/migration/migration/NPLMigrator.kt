// Stands in for the maker's NPL engine: runs one change of a bundle (its NPL folders and Kotlin scripts) through the project's Migrator.
package com.valrenia.npl.migration.migration

import com.valrenia.npl.lang.Source
import com.valrenia.npl.migration.definition.ChangeDefinition
import com.valrenia.npl.migration.util.migrationBundleRoot
import com.valrenia.platform.migration.Migrator
import com.valrenia.platform.migration.dsl.MigrationSuccess
import com.valrenia.platform.migration.dsl.RunnableMigration
import com.valrenia.platform.migration.dsl.SourceBundle
import com.valrenia.platform.migration.dsl.migration
import com.valrenia.platform.storage.Transaction
import java.nio.file.Path
import javax.script.ScriptEngineManager
import org.apache.commons.vfs2.FileExtensionSelector
import org.apache.commons.vfs2.FileObject

class NPLMigrator(private val bundle: FileObject, private val migrator: Migrator) {
    /**
     * Compiles the change's NPL folders under `tag` and runs the migrations its scripts return (an
     * empty migration when it has none), in `tx`.
     */
    fun migrate(tx: Transaction, changeSet: ChangeDefinition.ChangeSet, change: ChangeDefinition.Change, tag: String): MigrationSuccess {
        val dirs = when (change) {
            is ChangeDefinition.NplLoad -> change.dirList
            is ChangeDefinition.Migrate -> change.dirList
            else -> emptyList()
        }
        val sources = dirs.flatMap { dir ->
            ChangeDefinition.sourceDir(bundle, changeSet, dir).findFiles(FileExtensionSelector("npl")).sortedBy { it.name.path }
                .map { Source.create(it.content.getString(Charsets.UTF_8), Path.of(it.name.path)) }
        }
        val migrations = (change as? ChangeDefinition.Migrate)?.scripts.orEmpty().flatMap { evaluate(ChangeDefinition.scriptFile(bundle, it)) }
        return migrator.migrate(
            tx,
            migrations.ifEmpty { listOf(migration(changeSet.name) as RunnableMigration) },
            sources.takeIf { it.isNotEmpty() }?.let { SourceBundle(it, tag) },
        )
    }

    /** Evaluates a Kotlin script with JSR-223; it returns a migration or a list of them. */
    private fun evaluate(script: FileObject): List<RunnableMigration> {
        val engine = ScriptEngineManager(javaClass.classLoader).getEngineByExtension("kts") ?: error("No Kotlin script engine on the classpath")
        migrationBundleRoot = Path.of(bundle.name.path)
        val result = try {
            engine.eval(script.content.getString(Charsets.UTF_8))
        } finally {
            migrationBundleRoot = null
        }
        return when (result) {
            is RunnableMigration -> listOf(result)
            is List<*> -> result.filterIsInstance<RunnableMigration>()
            else -> throw IllegalStateException("Script ${script.name.baseName} returned no migration but $result")
        }
    }
}
