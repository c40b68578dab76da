/*
 * Builds the compiler configuration for migration tests, using the given migration source tag,
 * verbose output and the supplied NPL contrib configuration.
 */
package com.valrenia.platform.engine.testing

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.CompilerConfiguration

object MigrationTestSourceLoader {

    internal fun compilerConfiguration(tag: String, nplContribConfiguration: NplContribConfiguration): CompilerConfiguration {
        return CompilerConfiguration(
            migrationSourceTag = tag,
            verbose = true,
            nplContribConfiguration = nplContribConfiguration,
        )
    }
}
