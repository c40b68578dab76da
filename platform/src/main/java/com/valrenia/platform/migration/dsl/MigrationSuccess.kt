/*
 * Holds the result data of a migration: the command id, stats, resulting entries and whether
 * user-defined entries are present.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.EntryContainer

data class MigrationSuccess(
    val commandId: CommandId,
    val stats: MigrationStats,
    val entries: EntryContainer,
    val hasUserDefinedEntries: Boolean,
)
