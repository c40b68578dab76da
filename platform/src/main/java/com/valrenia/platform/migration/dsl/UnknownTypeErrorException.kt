/*
 * Reports a type id that cannot be resolved for an argument, naming the operation by its
 * description.
 */
package com.valrenia.platform.migration.dsl

data class UnknownTypeErrorException(
    val typeId: String,
    val argumentDescriptor: String,
    val operation: Migration.Operation,
) : RuntimeException("Unknown type '$typeId' for '$argumentDescriptor' in ${operation.description}.")
