/*
 * Renders one enum declaration for a generated multinode file.
 */
package com.valrenia.platform.multinode.codegen.poet

internal class MultinodeEnum(
    val name: String,
    val variants: List<String>,
) : MultinodeFile.Element {
    /**
     * Variants [A, B] with name E yield enum E { A, B };
     */
    override fun toString() =
        """
        |enum $name { ${variants.joinToString(", ")} };
    """.trimMargin()
}
