package com.valrenia.platform.migration.dsl

/**
 * Kinds of migration operations.
 * Each operation type has a human-readable description.
 */
enum class Operation(val description: String) {
    READ("read operation"),
    STRUCT_TRANSFORM("struct transform operation"),
    PROTOCOL_TRANSFORM("protocol transform operation"),
    ENUM_TRANSFORM("enum transform operation")
}
