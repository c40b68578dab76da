package com.valrenia.platform.migration.dsl.schema.diff

import com.valrenia.npl.lang.Type
import com.valrenia.platform.migration.dsl.PrototypeIdPairs

/**
 * Compares two versions of a type; null means no difference.
 */
interface DiffTool {
    fun diff(
        current: Type,
        target: Type,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): Diff?
}
