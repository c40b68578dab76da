/*
 * Holds a module name and file name, and computes once a path placing the file under the path
 * derived from the module name.
 */
package com.valrenia.platform.multinode.codegen

import com.valrenia.npl.naming.namespaceToPackagePath
import java.nio.file.Path

data class Name(val moduleName: String, val fileName: String) {
    val filePath: Path = namespaceToPackagePath(moduleName).let { Path.of(it, fileName) }
}
