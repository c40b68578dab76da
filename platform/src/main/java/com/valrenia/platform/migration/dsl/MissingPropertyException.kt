/*
 * Migration error whose message joins the missing property names; for example, properties [a, b]
 * give "Missing properties a, b.". The other arguments pass to MigrationException unchanged.
 */
package com.valrenia.platform.migration.dsl

class MissingPropertyException(
    val properties: Collection<String>,
    description: String,
    currentTypeId: String,
    targetTypeId: String,
) : MigrationException(
        "Missing properties ${properties.joinToString(", ")}.",
        description,
        currentTypeId,
        targetTypeId,
    )
