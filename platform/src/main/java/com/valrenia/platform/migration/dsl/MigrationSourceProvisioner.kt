/*
 * Loads compiled output into the environment in four passes: stdlib, native contrib, contrib, then
 * user-defined types and protos. The library passes carry no source files and overwrite existing
 * entries. The last pass carries the sources and does not overwrite.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.CompileSuccess
import com.valrenia.npl.lang.SourceFile

internal object MigrationSourceProvisioner {
    fun provisionCompiledSources(
        env: MigrationEnvironment,
        compiled: CompileSuccess,
        sourceBundle: SourceBundle,
    ) {
        env.provision(
            emptyList(),
            compiled.types.stdlib,
            compiled.protos.stdlib,
            overwriteExisting = true,
        )

        env.provision(
            emptyList(),
            compiled.types.nplNativeContrib,
            compiled.protos.nplNativeContrib,
            true,
        )

        env.provision(
            emptyList(),
            compiled.types.nplContrib,
            compiled.protos.nplContrib,
            true,
        )

        val (sources) = sourceBundle
        // Sources are matched to their package files through compiled.urlToPackageFile.
        val sourceFiles = SourceFile.fromSources(sources, compiled.urlToPackageFile)
        env.provision(
            sourceFiles,
            compiled.types.userDefined,
            compiled.protos.userDefined,
            false,
        )
    }
}
