// Stands in for the maker's NPL engine: retagging helper for migration scripts, relative to the bundle being run.
package com.valrenia.npl.migration.util

import com.valrenia.platform.migration.dsl.PrototypeIdPairs
import com.valrenia.platform.migration.dsl.mapPrototypes
import java.nio.file.Path

/** The root folder of the bundle whose scripts are being evaluated. */
internal var migrationBundleRoot: Path? = null

/** Pairs the prototypes of the NPL folder `dir` of the bundle (e.g. "npl-v1") from `currentTag` to `targetTag`. */
fun mapPrototypesInMigration(dir: String, currentTag: String = "", targetTag: String = ""): PrototypeIdPairs =
    mapPrototypes(checkNotNull(migrationBundleRoot) { "No migration bundle is running" }.resolve(dir), currentTag, targetTag)
