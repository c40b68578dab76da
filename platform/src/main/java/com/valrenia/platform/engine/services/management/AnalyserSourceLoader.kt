/*
 * Compiles a list of sources into a CompileSuccess. It builds a compiler configuration from the
 * tag and contrib settings, loads the packages with it, and then unwraps the result.
 */
package com.valrenia.platform.engine.services.management

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.CompileSuccess
import com.valrenia.npl.lang.CompilerConfiguration
import com.valrenia.npl.lang.Loader
import com.valrenia.npl.lang.Source

object AnalyserSourceLoader {
    fun compileSources(
        sources: List<Source>,
        tag: String,
        nplContribConfiguration: NplContribConfiguration,
    ): CompileSuccess {
        val config = compilerConfiguration(tag, nplContribConfiguration)

        // Each call creates its own Loader, so this object keeps no compiler state between calls.
        val compilationResult =
            Loader(config)
                .loadPackages(sources)

        // Callers receive only a CompileSuccess, so handling of a failed compilation is left to
        // throwOnError.
        return compilationResult.throwOnError()
    }

    /**
     * The tag is passed by position as the first constructor argument, and only the contrib
     * settings are passed by name.
     */
    private fun compilerConfiguration(
        tag: String,
        nplContribConfiguration: NplContribConfiguration,
    ) = CompilerConfiguration(
        tag,
        contribConfig = nplContribConfiguration,
    )
}
