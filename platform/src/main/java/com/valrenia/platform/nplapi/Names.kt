/*
 * Holds the JSON property names, query parameter names and path pieces shared by the API code.
 * Some names start with @ and others are plain, and both must stay as they are to keep the wire
 * format the same.
 */
package com.valrenia.platform.nplapi

// Property names
const val PARTY_CLAIMS_PROPERTY = "claims"
const val PERIOD_DAYS_PROPERTY = "days"
const val PERIOD_WEEKS_PROPERTY = "weeks"
const val PERIOD_MONTHS_PROPERTY = "months"
const val PERIOD_YEARS_PROPERTY = "years"
const val PROTOCOL_ID_PROPERTY = "@id"
const val PROTOCOL_PARTIES_PROPERTY = "@parties"
const val PROTOCOL_ACTIONS_PROPERTY = "@actions"
const val PROTOCOL_STATE_PROPERTY = "@state"
const val PROTOCOL_LIST_PREV_PROPERTY = "@prev"
const val PROTOCOL_LIST_NEXT_PROPERTY = "@next"
/**
 * These names are used both as query parameters (page, pageSize, includeCount, filters, sort,
 * order) and as response fields (items, totalPages, totalItems).
 */
const val PROTOCOL_LIST_ITEMS_PROPERTY = "items"
const val PROTOCOL_LIST_PAGE_PROPERTY = "page"
const val PROTOCOL_LIST_PAGE_SIZE_PROPERTY = "pageSize"
const val PROTOCOL_LIST_INCLUDE_COUNT_PROPERTY = "includeCount"
const val PROTOCOL_LIST_TOTAL_PAGES_PROPERTY = "totalPages"
const val PROTOCOL_LIST_TOTAL_ITEMS_PROPERTY = "totalItems"
const val PROTOCOL_LIST_STATE_PROPERTY = "state"
const val PROTOCOL_LIST_MODIFIED_AFTER_PROPERTY = "modifiedAfter"
const val PROTOCOL_LIST_MODIFIED_BEFORE_PROPERTY = "modifiedBefore"
const val PROTOCOL_LIST_CREATED_AFTER_PROPERTY = "createdAfter"
const val PROTOCOL_LIST_CREATED_BEFORE_PROPERTY = "createdBefore"
const val PROTOCOL_LIST_SORT_TYPE_PROPERTY = "sort"
const val PROTOCOL_LIST_SORT_ORDER_PROPERTY = "order"
const val UNION_TYPE_PROPERTY = "type"
const val UNION_VALUE_PROPERTY = "value"
const val INDEXED_ELEMENT_INDEX_PROPERTY = "index"
const val INDEXED_ELEMENT_ELEMENT_PROPERTY = "element"
const val PAIR_FIRST_PROPERTY = "first"
const val PAIR_SECOND_PROPERTY = "second"

// API paths
const val NPL_API_PREFIX = "npl"
/**
 * NplApiPath recognises an OpenAPI request by these last two segments.
 */
const val OPENAPI_JSON = "openapi.json"
/**
 * This segment goes just before openapi.json in place of a protocol name.
 */
const val SYSTEM_SEPARATOR = "-"
