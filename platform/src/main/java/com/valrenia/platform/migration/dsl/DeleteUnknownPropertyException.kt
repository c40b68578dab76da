/*
 * Signals a migration step that tries to delete a property the element lacks, carrying the
 * property name and both type ids.
 */
package com.valrenia.platform.migration.dsl

class DeleteUnknownPropertyException(val property: String, description: String, currentTypeId: String, targetTypeId: String) :
    MigrationException(
        problemDescription = "Attempt to delete unknown property '$property'.",
        elementDescription = description,
        currentTypeId = currentTypeId,
        targetTypeId = targetTypeId
    ) {
}
