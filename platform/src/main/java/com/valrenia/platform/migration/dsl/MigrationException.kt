/*
 * Base exception for failures when transforming an element between two types.
 */
package com.valrenia.platform.migration.dsl

/**
 * The message joins element, both type ids and problem.
 */
abstract class MigrationException(
    problemDescription: String,
    elementDescription: String,
    val currentTypeId: String,
    val targetTypeId: String,
) : RuntimeException(
        "Error for transformation of $elementDescription from type '$currentTypeId' to '$targetTypeId': $problemDescription",
    )
