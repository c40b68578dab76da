/*
 * Reports that no prototype matching the current proto id and tag was found under the target tag.
 */
package com.valrenia.platform.migration.dsl

data class UnableToMatchProtosInBundleException(
    val currentProtoId: String,
    val currentTag: String,
    val targetTag: String,
    override val message: String,
) : RuntimeException(
        "Unable to find matching prototype for '$currentProtoId' with '$currentTag' in '$targetTag': $message",
    )
