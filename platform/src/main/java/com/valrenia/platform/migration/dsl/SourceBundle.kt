package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.Source
import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.checkEnforceTag
import java.nio.file.Path
import org.intellij.lang.annotations.Language

/**
 * NPL package source code tagged with an optional version tag.
 *
 * The sources must not be empty, and a set tag is checked when the bundle is created.
 */
data class SourceBundle(
    val sources: List<Source>,
    val tag: Tag?,
) {
    /**
     * Runs on every construction, including copy(), so an empty bundle is never created and the
     * tag is always checked.
     */
    init {
        check(sources.isNotEmpty()) { "Source bundle must not be empty" }
        Tag.checkEnforceTag(tag)
    }

    companion object {
        /**
         * Wraps the code as a single source, so the non-empty check always passes.
         */
        fun fromCode(
            @Language("NPL") code: String,
            path: Path = Path.of("npl"),
            tag: Tag,
        ) = SourceBundle(listOf(Source.create(code, path)), tag)
    }
}
