/*
 * Declares one operation that provisions a migration inside a given transaction from source files,
 * compiled types and protos, with an overwriteExisting flag.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.Migrate
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.SourceFile
import com.valrenia.platform.values.serialization.CompiledType

interface Provisioner {
    fun provision(
        tx: Transaction,
        command: Migrate,
        sourceFiles: List<SourceFile>,
        types: Set<CompiledType>,
        protos: List<Proto<*>>,
        overwriteExisting: Boolean,
    )
}
