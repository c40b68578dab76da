/*
 * Migration error for protocol-creation transforms, where typeId fills both the current and the
 * target type ids.
 */
package com.valrenia.platform.migration.dsl

class ProtocolInstantiationTransformationException(
    message: String,
    elementDescription: String,
    typeId: String,
) : MigrationException(message, elementDescription, typeId, typeId)
