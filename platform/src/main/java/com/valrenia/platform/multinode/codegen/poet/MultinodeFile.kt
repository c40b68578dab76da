package com.valrenia.platform.multinode.codegen.poet

import java.io.File
import java.nio.file.Path

/**
 * A generated multinode source file made up of elements, which can be rendered and written to disk.
 */
class MultinodeFile(
    val filePath: Path,
    private val packageName: String,
    val elements: List<Element>,
) {
    /**
     * Elements are separated by one blank line built from the platform line separator.
     */
    override fun toString() =
        """
        |package $packageName
        |
        |${elements.joinToString("${System.lineSeparator()}${System.lineSeparator()}")}
    """.trimMargin()

    fun write(path: Path) {
        val fullPath = "$path${File.separator}$filePath"
        // Everything before the last separator is the target directory, created first so writeText
        // finds it; an existing file is overwritten.
        val directory = fullPath.substringBeforeLast(File.separator)
        File(directory).mkdirs()
        File(fullPath).writeText(toString())
    }

    interface Element
}
