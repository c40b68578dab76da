/*
 * Signals a migration put or replace of an unknown property, passing the element description and
 * both type ids on to MigrationException.
 */
package com.valrenia.platform.migration.dsl

class DispensablePropertyException(val property: String, description: String, currentTypeId: String, targetTypeId: String) :
    MigrationException(
        problemDescription = "Attempt to put/replace unknown property '$property'.",
        elementDescription = description,
        currentTypeId = currentTypeId,
        targetTypeId = targetTypeId,
    ) {
}
