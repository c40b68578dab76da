package com.valrenia.platform.migration.dsl

/**
 * This interface does not add any functions, but is just used to prevent
 * the migration script implementer to call any of the functions in MutatingOperations
 * once the retag function is called.
 */
interface NoOperations
