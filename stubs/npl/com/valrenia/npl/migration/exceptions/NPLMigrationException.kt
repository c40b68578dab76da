// Stands in for the maker's NPL engine: the failures of a migration run.
package com.valrenia.npl.migration.exceptions

sealed class NPLMigrationException(message: String?, cause: Throwable?) : RuntimeException(message, cause) {
    /** Another run holds the migration lock. */
    class ConcurrentMigrationException(cause: Throwable) : NPLMigrationException("another migration is running", cause)
}
