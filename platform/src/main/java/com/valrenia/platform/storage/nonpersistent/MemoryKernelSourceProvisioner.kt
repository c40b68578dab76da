/*
 * Provisions one migration's compiled output into a MemoryKernel with four provision calls on the
 * same transaction: first the standard library, then native contributions, then NPL contributions,
 * and last the user-defined code.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.lang.CompileSuccess
import com.valrenia.npl.lang.Migrate
import com.valrenia.npl.lang.Source
import com.valrenia.npl.lang.SourceFile
import com.valrenia.platform.storage.Transaction

/**
 * Convenience extension to provision compiled sources
 */
fun MemoryKernel.provisionCompiledSources(
    tx: Transaction,
    command: Migrate,
    sources: List<Source>,
    compiled: CompileSuccess,
    overwriteUserDefinedNpl: Boolean = false,
) {
    // Provision standard library (always overwrite)
    provision(tx, command, emptyList(), compiled.types.stdlib, compiled.protos.stdlib, true)

    // Provision native contributions (always overwrite)
    provision(
        tx,
        command,
        emptyList(),
        compiled.types.nplNativeContrib,
        compiled.protos.nplNativeContrib,
        true,
    )

    // Provision NPL contributions (always overwrite)
    provision(
        tx,
        command,
        emptyList(),
        compiled.types.nplContrib,
        compiled.protos.nplContrib,
        true,
    )

    // Provision user-defined NPL files
    val sourceFiles = SourceFile.fromSources(sources, compiled.urlToPackageFile)
    // Only this call gets source files, built by mapping the sources through
    // compiled.urlToPackageFile, and only here does overwriting depend on the caller, with false
    // as the default.
    provision(
        tx,
        command,
        sourceFiles,
        compiled.types.userDefined,
        compiled.protos.userDefined,
        overwriteUserDefinedNpl,
    )
}
