/*
 * Holds migration settings and builds the runner's configuration from the stored runOnly value
 * plus a caller-supplied bundle and engine version.
 */
package com.valrenia.platform.engine.services.config

import com.valrenia.npl.migration.config.NPLMigrationRunnerConfiguration
import org.apache.commons.vfs2.FileObject

data class NPLMigrationConfiguration(
    val directoryPath: String,
    val runOnly: String,
) {
    /**
     * Every call builds a new runner configuration; nothing on this object changes.
     */
    fun toRunnerConfiguration(
        migrationBundle: FileObject,
        engineVersion: String,
    ) = NPLMigrationRunnerConfiguration(
        migrationBundle = migrationBundle,
        engineVersion = engineVersion,
        runOnly = runOnly,
    )
}
