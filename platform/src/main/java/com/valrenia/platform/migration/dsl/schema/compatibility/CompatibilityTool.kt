package com.valrenia.platform.migration.dsl.schema.compatibility

import com.valrenia.platform.migration.dsl.IdPair
import com.valrenia.platform.migration.dsl.SourceBundle
import com.valrenia.platform.migration.dsl.schema.diff.Diff

/**
 * Compares the bundles at two release points and returns the differences as Diff entries. Every
 * override list defaults to empty, so callers pass only the kinds of protos whose ids they remap.
 */
interface CompatibilityTool {
    /**
     * @param currentBundle the source bundle at the current release point
     * @param targetBundle the source bundle at the target release point
     * @param currentTag the current release point bundle tag
     * @param targetTag the target release point bundle tag
     * @param overrideEnums override enums by their id
     * @param overrideStructs override structs by their id
     * @param overrideProtocols override protocols by their id
     * @return the protoIds that need migration
     */
    fun getProtosForMigration(
        currentBundle: SourceBundle,
        targetBundle: SourceBundle,
        currentTag: String,
        targetTag: String,
        overrideEnums: List<IdPair> = emptyList(),
        overrideStructs: List<IdPair> = emptyList(),
        overrideProtocols: List<IdPair> = emptyList(),
        overrideIdentifiers: List<IdPair> = emptyList(),
    ): List<Diff>
}
