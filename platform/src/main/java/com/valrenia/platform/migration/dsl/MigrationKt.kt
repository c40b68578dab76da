package com.valrenia.platform.migration.dsl

/**
 * This is the entry point; compiler optimisations stay off unless requested.
 */
fun migration(
    versionDescriptor: String,
    enableCompilerOptimisations: Boolean = false,
): Operations = Migration(versionDescriptor, enableCompilerOptimisations)
