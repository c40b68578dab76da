/*
 * Renders a struct declaration from language field members.
 */
package com.valrenia.platform.multinode.codegen.poet

import com.valrenia.npl.lang.FieldMember

internal class MultinodeStruct(
    val name: String,
    val members: List<FieldMember>,
) : MultinodeFile.Element {
    /**
     * Each member prints as its name and the simple name of its resolved type.
     */
    override fun toString() =
        """
        |struct $name { ${members.joinToString(", ") { "${it.name}: ${it.type.resolved.simpleName()}" }} };
    """.trimMargin()
}
