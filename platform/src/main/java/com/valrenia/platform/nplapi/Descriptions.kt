/*
 * Holds the description texts for the query parameters and response fields of the protocol list
 * endpoint. The backticked and quoted names in them match the constants in Names.kt, such as
 * includeCount, totalItems, sort and order.
 */
package com.valrenia.platform.nplapi

import com.valrenia.platform.storage.SortOptions

const val PROTOCOL_LIST_TOTAL_ITEMS_DESCRIPTION =
    "Total number of accessible protocol instances. Only included if the `includeCount` query parameter was set."
const val PROTOCOL_LIST_TOTAL_PAGES_DESCRIPTION =
    "Total number of accessible pages. Only included if the `includeCount` query parameter was set."

/**
 * Counting is costly, so totals are returned only when a client asks for them.
 */
const val PROTOCOL_LIST_INCLUDE_COUNT_PARAMETER_DESCRIPTION =
    "Include `totalItems` and `totalPages` in the response if set. This option is very expensive, so should be avoided when possible."

/**
 * This one is a val and not a const because its text is built at runtime from SortOptions.entries.
 * Each entry name is lowercased and joined with ", ", so an entry NAME_X would show as name_x.
 */
@Suppress("ktlint:standard:max-line-length")
val PROTOCOL_LIST_SORT_TYPE_PARAMETER_DESCRIPTION: String =
    "Sort the protocol list by the given type. Possible values are [${
        SortOptions.entries.joinToString(transform = { e -> e.name.lowercase() })
    }]. Requires `order` parameter to be set."

/**
 * sort and order are documented as needing each other, so a change to one text should be matched
 * in the other.
 */
@Suppress("ktlint:standard:max-line-length")
const val PROTOCOL_LIST_SORT_ORDER_PARAMETER_DESCRIPTION =
    "Return search results in the given order. Possible values are 'asc' and 'desc'. Requires `sort` parameter to be set."

/**
 * Each repeated state value is a separate query parameter.
 */
const val PROTOCOL_LIST_STATE_PARAMETER_DESCRIPTION =
    "Filter protocols whose current state is one of the provided values. May be repeated: e.g. ?state=active&state=paused"

/**
 * All four date filters are inclusive at their bound and take ISO-8601 timestamps.
 */
const val PROTOCOL_LIST_MODIFIED_AFTER_PARAMETER_DESCRIPTION =
    "Filter protocols modified after the given timestamp (inclusive). The timestamp must be in ISO-8601 format."

const val PROTOCOL_LIST_MODIFIED_BEFORE_PARAMETER_DESCRIPTION =
    "Filter protocols modified before the given timestamp (inclusive). The timestamp must be in ISO-8601 format."

const val PROTOCOL_LIST_CREATED_AFTER_PARAMETER_DESCRIPTION =
    "Filter protocols created after the given timestamp (inclusive). The timestamp must be in ISO-8601 format."

const val PROTOCOL_LIST_CREATED_BEFORE_PARAMETER_DESCRIPTION =
    "Filter protocols created before the given timestamp (inclusive). The timestamp must be in ISO-8601 format."
