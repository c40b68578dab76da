// Stands in for the maker's NPL engine: the migration descriptor (migration.yml) of a bundle.
package com.valrenia.npl.migration.definition

import org.apache.commons.vfs2.FileObject
import org.yaml.snakeyaml.Yaml

/**
 * The changesets of a system under audit, in order. In YAML:
 * ```
 * systemUnderAudit: demo
 * changesets:
 *   - name: v1
 *     changes:
 *       - nplLoad: { dir: [npl] }
 *   - name: v2
 *     changes:
 *       - migrate: { dir: [npl], scripts: [v2.kts] }
 * ```
 * A change is one of `nplLoad`, `migrate`, `nplRun`, `migrationRunner`, `reset`. A dir "npl/sub" of
 * changeset "v1" is the folder "npl-v1/sub" of the bundle; scripts are in "kotlin-script/".
 */
data class ChangeDefinition(val systemUnderAudit: String, val changesets: List<ChangeSet>) {
    data class ChangeSet(val name: String, val changes: List<Change>)

    sealed class Change

    data class NplLoad(val dirList: List<String>) : Change()

    data class Migrate(val dirList: List<String>, val scripts: List<String>) : Change()

    object NplRun : Change()

    object MigrationRunner : Change()

    object Reset : Change()

    /** Throws unless every folder and script the changes name is in the bundle. */
    fun validate(bundle: FileObject) {
        changesets.forEach { changeSet ->
            changeSet.changes.forEach { change ->
                val dirs = when (change) {
                    is NplLoad -> change.dirList
                    is Migrate -> change.dirList
                    else -> emptyList()
                }
                dirs.forEach { check(sourceDir(bundle, changeSet, it).isFolder) { "Changeset '${changeSet.name}': no folder for '$it' in the bundle" } }
                (change as? Migrate)?.scripts?.forEach { check(scriptFile(bundle, it).isFile) { "Changeset '${changeSet.name}': no script '$it' in the bundle" } }
            }
        }
    }

    companion object {
        fun load(bundle: FileObject, yaml: String) = loadUnvalidated(yaml).also { it.validate(bundle) }

        fun loadUnvalidated(yaml: String): ChangeDefinition {
            val root: Map<String, Any?> = Yaml().load(yaml) ?: emptyMap()
            val changesets = (root["changesets"] as List<*>? ?: emptyList<Any>()).map { cs ->
                cs as Map<*, *>
                ChangeSet(cs["name"].toString(), (cs["changes"] as List<*>? ?: emptyList<Any>()).map { change(it) })
            }
            return ChangeDefinition(root["systemUnderAudit"]?.toString().orEmpty(), changesets)
        }

        private fun strings(v: Any?): List<String> = when (v) {
            null -> emptyList()
            is List<*> -> v.map { it.toString() }
            else -> listOf(v.toString())
        }

        private fun change(v: Any?): Change {
            val (kind, body) = when (v) {
                is Map<*, *> -> v.entries.single().let { it.key.toString() to (it.value as? Map<*, *> ?: emptyMap<Any, Any>()) }
                else -> v.toString() to emptyMap<Any, Any>()
            }
            return when (kind) {
                "nplLoad" -> NplLoad(strings(body["dir"]))
                "migrate" -> Migrate(strings(body["dir"]), strings(body["scripts"]))
                "nplRun" -> NplRun
                "migrationRunner" -> MigrationRunner
                "reset" -> Reset
                else -> throw IllegalArgumentException("Unknown change '$kind'")
            }
        }

        /** The folder of a change's dir: its first segment suffixed with the changeset name. */
        fun sourceDir(bundle: FileObject, changeSet: ChangeSet, dir: String): FileObject =
            bundle.resolveFile((listOf(dir.substringBefore('/') + "-" + changeSet.name) + dir.split('/').drop(1)).joinToString("/"))

        fun scriptFile(bundle: FileObject, script: String): FileObject =
            bundle.resolveFile("kotlin-script/" + if (script.endsWith(".kts")) script else "$script.kts")
    }
}
