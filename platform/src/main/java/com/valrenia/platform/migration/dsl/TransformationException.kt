/*
 * Signals a failed transformation, passing the message, element description and both type ids
 * unchanged to MigrationException.
 */
package com.valrenia.platform.migration.dsl

class TransformationException(
    message: String,
    elementDescription: String,
    currentTypeId: String,
    targetTypeId: String,
) : MigrationException(
        message,
        elementDescription,
        currentTypeId,
        targetTypeId,
    )
