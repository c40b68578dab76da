/*
 * Compiles NPL sources into a CompileSuccess through Loader, with settings built in one shared
 * place. compileBundle takes its tag and options from a bundle. compileSources runs without
 * optimisations and with a default contrib configuration.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.CompileSuccess
import com.valrenia.npl.lang.CompilerConfiguration
import com.valrenia.npl.lang.CompilerFlag
import com.valrenia.npl.lang.Loader
import com.valrenia.npl.lang.Source

internal object MigrationSourceLoader {
    fun compileBundle(
        sourceBundle: SourceBundle,
        enableCompilerOptimisations: Boolean,
        nplContribConfiguration: NplContribConfiguration,
    ): CompileSuccess {
        // The bundle is destructured into its sources and its tag, which may be null.
        val (sources, tag) = sourceBundle

        val compilerConfiguration = compilerConfiguration(tag, enableCompilerOptimisations, nplContribConfiguration)

        // The load result goes through throwOnError to give the CompileSuccess that is returned.
        return Loader(compilerConfiguration)
            .loadPackages(sources)
            .throwOnError()
    }

    fun compileSources(sources: List<Source>, tag: String?): CompileSuccess {
        val compilerConfiguration = compilerConfiguration(tag, false, NplContribConfiguration())
        return Loader(compilerConfiguration)
            .loadPackages(sources)
            .throwOnError()
    }

    private fun compilerConfiguration(
        tag: String?,
        enableCompilerOptimisations: Boolean,
        nplContribConfiguration: NplContribConfiguration,
    ): CompilerConfiguration {
        // Validation is on only when a tag is present, so a null tag compiles without validation.
        // The optimisation flag is the only compiler flag ever set.
        return CompilerConfiguration(
            tag = tag,
            validate = tag != null,
            compilerFlags = if (enableCompilerOptimisations) setOf(CompilerFlag.COMPILER_OPTIMISATIONS) else setOf(),
            nplContribConfiguration = nplContribConfiguration,
        )
    }
}
