/*
 * Renders one notification declaration, preceded by the multinode annotation, for a generated
 * multinode file.
 */
package com.valrenia.platform.multinode.codegen.poet

internal class MultinodeNotification(
    val name: String,
    val arguments: List<Pair<String, String>>,
    val returnType: String,
) : MultinodeFile.Element {
    /**
     * Each argument pair prints as first: second, and the pairs are separated by commas.
     */
    override fun toString() =
        """
        |@multinode
        |notification $name(${arguments.joinToString(", ") { "${it.first}: ${it.second}" }}) returns $returnType
    """.trimMargin()
}
