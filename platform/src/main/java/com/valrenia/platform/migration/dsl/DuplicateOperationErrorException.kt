/*
 * Reports a duplicate migration operation for one type id, using the operation's description.
 */
package com.valrenia.platform.migration.dsl

data class DuplicateOperationErrorException(val typeId: String, val operation: Migration.Operation) :
    RuntimeException("Duplicate ${operation.description} found for '$typeId'")
