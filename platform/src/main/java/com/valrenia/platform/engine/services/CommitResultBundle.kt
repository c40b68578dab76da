/*
 * Bundles a Value and a CommitResult into one data class, compared by value.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Value
import com.valrenia.platform.storage.CommitResult

data class CommitResultBundle(
    val value: Value,
    val result: CommitResult,
)
