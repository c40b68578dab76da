/*
 * Parses every .java file under a root once, indexes top-level types by qualified name for lookup
 * and in-place edits, and writes every unit back on save.
 */
package com.valrenia.platform.api.postprocessor

import java.io.File
import org.jboss.forge.roaster.Roaster
import org.jboss.forge.roaster.model.JavaType
import org.jboss.forge.roaster.model.JavaUnit

class RoasterSources(root: String) {
    private val units: Map<File, JavaUnit> =
        File(root).walk().filter { it.extension == "java" }
            .map {
                it to Roaster.parseUnit(it.readText())
            }.toMap()

    private val types: Map<String, JavaType<*>> =
        units.values.flatMap { it.topLevelTypes }.map { it.qualifiedName to it }.toMap()

    /**
     * getValue throws for an unknown name, and the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : JavaType<*>> getType(name: String): T = types.getValue(name) as T

    fun save() {
        units.forEach { (file, unit) ->
            file.writeText(unit.toUnformattedString())
        }
    }
}
