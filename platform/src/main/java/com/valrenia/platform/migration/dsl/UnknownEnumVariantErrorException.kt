/*
 * Exception for enum variants that the mapping does not recognise inside the containing type; the
 * message asks for an explicit mapping or a corrected existing one.
 */
package com.valrenia.platform.migration.dsl

data class UnknownEnumVariantErrorException(
    val fromTypeId: String,
    val toTypeId: String,
    val variantContainingTypeId: String,
    val variants: Set<String>,
) : MigrationException(
        "Unknown enum variant(s) '$variants' in '$variantContainingTypeId'. " +
            "Either an explicit mapping needs to be specified, or the existing mapping is incorrect.",
        elementDescription = "enum",
        currentTypeId = fromTypeId,
        targetTypeId = toTypeId,
    )
