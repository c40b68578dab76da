/*
 * Renders a union declaration from the given type names.
 */
package com.valrenia.platform.multinode.codegen.poet

internal class MultinodeUnion(
    val name: String,
    val types: List<String>,
) : MultinodeFile.Element {
    /**
     * Types print comma-separated inside braces on one line.
     */
    override fun toString() =
        """
        |union $name { ${types.joinToString(", ")} };
    """.trimMargin()
}
