package com.valrenia.platform.multinode.codegen.poet

internal class MultinodeIdentifier(
    val name: String,
) : MultinodeFile.Element {
    /**
     * Renders on one line; name OrderId gives "identifier OrderId;".
     */
    override fun toString() =
        """
        |identifier $name;
    """.trimMargin()
}
