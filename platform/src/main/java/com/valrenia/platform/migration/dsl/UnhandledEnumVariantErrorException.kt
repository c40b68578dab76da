/*
 * Exception for enum variants that no mapping handles, carrying both type ids with the element
 * description "enum".
 */
package com.valrenia.platform.migration.dsl

data class UnhandledEnumVariantErrorException(
    val fromTypeId: String,
    val toTypeId: String,
    val variants: Set<String>,
) : MigrationException(
        "Unhandled enum variant(s) '$variants'.",
        elementDescription = "enum",
        currentTypeId = fromTypeId,
        targetTypeId = toTypeId,
    )
