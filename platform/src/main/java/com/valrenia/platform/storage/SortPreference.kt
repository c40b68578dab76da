/*
 * Pairs a sort key with a direction, which is ascending unless set otherwise.
 */
package com.valrenia.platform.storage

data class SortPreference(
    val sortKey: SortOptions,
    val sortAscending: Boolean = true,
)
