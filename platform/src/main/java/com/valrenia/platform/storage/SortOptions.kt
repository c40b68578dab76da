/*
 * Names the sort keys; fromValueOrNull ignores letter case, so "created" gives CREATED and unknown
 * text gives null.
 */
package com.valrenia.platform.storage

enum class SortOptions {
    CREATED,
    MODIFIED,
    ;

    companion object {
        fun fromValueOrNull(value: String): SortOptions? = entries.find { it.name == value.uppercase() }
    }
}
