// Stands in for the maker's NPL engine: what a migration run is given.
package com.valrenia.npl.migration.config

import org.apache.commons.vfs2.FileObject

/** `migrationBundle`: the bundle's root folder; `runOnly`: when set, the only changeset that runs. */
data class NPLMigrationRunnerConfiguration(
    val migrationBundle: FileObject,
    val engineVersion: String,
    val runOnly: String,
) {
    val configFile: FileObject get() = migrationBundle.resolveFile("migration.yml")
}
