/*
 * Reports failure to map prototypes for an input path between two tags, keeping the underlying
 * cause.
 */
package com.valrenia.platform.migration.dsl

import java.nio.file.Path

data class UnableToMapPrototypesException(
    val input: Path,
    val currentTag: String,
    val targetTag: String,
    override val message: String,
    override val cause: Throwable,
) : RuntimeException("Unable to map for '$input' with '$currentTag' & '$targetTag': $message", cause)
