/*
 * Unchecked exception whose message names the typeId that lacks a migrated value.
 */
package com.valrenia.platform.migration.dsl

class MissingMigratedValue(
    val typeId: String,
) : RuntimeException("Missing migrated value for typeId `$typeId`")
