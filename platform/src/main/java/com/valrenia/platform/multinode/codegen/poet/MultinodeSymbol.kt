package com.valrenia.platform.multinode.codegen.poet

internal class MultinodeSymbol(
    val name: String,
) : MultinodeFile.Element {
    /**
     * Renders on one line; name chf gives "symbol chf;".
     */
    override fun toString() =
        """
        |symbol $name;
    """.trimMargin()
}
