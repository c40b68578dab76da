package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.EntryContainer
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * This is one shared instance, so its random command id is fixed once and reused.
 */
val emptyMigrationSuccess =
    MigrationSuccess(
        commandId = CommandId.randomUUID(),
        stats = MigrationStats(),
        emittedEvents = EntryContainer(),
        skipped = false,
    )
